/*
 * Runs one installer command-line invocation and turns its outcome into a process exit code.
 * initialize submits argument processing to the pool. That processing prints the version or the
 * main help, or resolves a command and request: it prints the command's help, or runs the command
 * either directly or after an installation session opens and the products cache is filled.
 * Execution, cancellation from release and session failures all move one shared CommandContext
 * (state plus command) by compare-and-set, so whichever transition lands first decides the
 * outcome. Each finishing path counts down completedLatch, and waitCompletion then maps the final
 * state to an exit code and a report record.
 */
package com._1c.installer.cli.app;

import static com._1c.installer.cli.app.IMessagesList.Messages;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com._1c.chassis.gears.lifecycle.ILifeCycle;
import com._1c.installer.app.params.InstallerParams;
import com._1c.installer.cli.commands.BadCommandException;
import com._1c.installer.cli.commands.CommandCancellationException;
import com._1c.installer.cli.commands.CommandConstants;
import com._1c.installer.cli.commands.CommandException;
import com._1c.installer.cli.commands.CommandExecutionException;
import com._1c.installer.cli.commands.CommandType;
import com._1c.installer.cli.commands.ConversionException;
import com._1c.installer.cli.commands.ICommandFactory;
import com._1c.installer.cli.commands.ICommandRequest;
import com._1c.installer.cli.commands.ICommandResponse;
import com._1c.installer.cli.commands.IHelpCommandRequest;
import com._1c.installer.cli.commands.IInstallationCommand;
import com._1c.installer.cli.commands.IInstallationOutput;
import com._1c.installer.cli.commands.IRequestFactory;
import com._1c.installer.cli.commands.InstallationTracker;
import com._1c.installer.cli.commands.MainCliHelp;
import com._1c.installer.cli.commands.ParseException;
import com._1c.installer.cli.commands.PreExecutionCommandException;
import com._1c.installer.cli.commands.PreconditionsFailedException;
import com._1c.installer.cli.commands.PrettyOutputRenderer;
import com._1c.installer.cli.commands.ProductsInfoCache;
import com._1c.installer.cli.commands.helpers.ParametersParser;
import com._1c.installer.exceptions.Exceptions;
import com._1c.installer.info.IInstallerInfoService;
import com._1c.installer.logic.distro.IDistroPathValidator;
import com._1c.installer.logic.failure.IFailureTypeResolver;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationSession;
import com._1c.installer.logic.session.ISessionCallback;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CliInstaller implements ILifeCycle<Exception> {

  private static final Logger LOGGER = LoggerFactory.getLogger(CliInstaller.class);
  /**
   * Combined with "-" and "--" prefixes by isHelpParam and isVersionParam, so "help", "-help",
   * "--help" and "--version" are matched.
   */
  private static final String HELP_PARAM = "help";
  private static final String VERSION_PARAM = "version";

  /**
   * Parser specification for the version and main-help checks; it only knows --verbose, so that
   * option is consumed before the remaining tail arguments are inspected.
   */
  private static final Map<String, ParametersParser.ParameterValueInfo> HELP_PARAMS_MAP = new HashMap<>();

  /**
   * Parser specification for reading the command name, which is the first tail argument left after
   * the options listed here are consumed.
   */
  private static final Map<String, ParametersParser.ParameterValueInfo> INSTALLER_PARAMS_MAP = new HashMap<>();

  static {
    HELP_PARAMS_MAP.put("--verbose",
        new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));
    INSTALLER_PARAMS_MAP.put("--verbose",
        new ParametersParser.ParameterValueInfo(true, ParametersParser.ParamType.OTHER));
  }

  @Inject
  private IInstallationManager installationManager;

  @Inject
  private CliReportRecorder reportRecorder;

  @Inject
  private InstallerParams installerParams;

  @Inject
  private IOutput output;

  /**
   * Receives the formatted error text when a command throws during executeCommand.
   */
  @Inject
  private IInstallationOutput installationLayout;

  @Inject
  private IRequestFactory requestFactory;

  @Inject
  private ICommandFactory commandFactory;

  /**
   * Told the numeric exit code whenever processing ends in a preparation failure, an operation
   * failure or a crash.
   */
  @Inject
  private IInstallerErrorListener errorListener;

  @Inject
  private IInstallerInfoService installerInfo;

  /**
   * Filled from the opened session by initProductsInfoCache before a session-requiring command
   * runs.
   */
  @Inject
  private ProductsInfoCache productsInfoCache;

  @Inject
  private MainCliHelp mainCliHelp;

  /**
   * Classifies throwables as preparation or operation failures; anything it classifies as neither
   * ends as CRASHED with PROGRAM_FAILED.
   */
  @Inject
  private IFailureTypeResolver failureTypeResolver;

  @Inject
  private IDistroPathValidator distroPathValidator;

  /**
   * Count of one, so the first countDown releases waitCompletion and any later countDown calls on
   * other paths have no effect.
   */
  private final CountDownLatch completedLatch = new CountDownLatch(1);

  /**
   * Argument processing, session callbacks, command execution and one copy of the cancellation all
   * run as tasks on this pool.
   */
  @Inject
  private InstallerCliPool executorService;

  /**
   * Starts as INITIAL with no command and is only ever replaced, through compareAndSet, by newly
   * built immutable contexts.
   */
  private final AtomicReference<CommandContext> commandContextRef = new AtomicReference<CommandContext>(
      new CommandContext(CommandState.INITIAL));

  @Inject
  private InstallationTracker tracker;

  @Override
  public void initialize() throws Exception {
    // Registered here so the resolver's isPreparationFailure covers the CLI's own parsing and
    // validation exceptions, which then end as PREPARATION_FAILED with
    // OPERATION_PREPARATION_FAILED.
    failureTypeResolver.registerPreparationFailureException(BadCommandException.class);
    failureTypeResolver.registerPreparationFailureException(ParseException.class);
    failureTypeResolver.registerPreparationFailureException(PreconditionsFailedException.class);
    failureTypeResolver.registerPreparationFailureException(ConversionException.class);
    failureTypeResolver.registerPreparationFailureException(PreExecutionCommandException.class);
    // Processing runs on the pool, so initialize returns at once; callers wait through
    // waitCompletion.
    executorService.submit(this::processInputAndExecuteCommand);
  }

  @Override
  public void release() {
    // Cancellation is both submitted and run directly. Whichever run comes second finds a state
    // that is no longer INITIAL or ACTIVATED, so it only passes the final-state check, counts down
    // the latch and calls closeSession again.
    executorService.submit(this::cancelCommandAndCloseSession);

    cancelCommandAndCloseSession();
  }

  /**
   * Check if the installation can be interrupted - no locked operations. Assume no operations that lock the
   * installation - this will result in waiting till installation is finished and will be bad user experience .
   */
  boolean canBeInterrupted() {
    return !tracker.isInstallationUninterruptible();
  }

  /**
   * Wait completion of processing command and return the exit code for the final command state.
   */
  int waitCompletion() throws InterruptedException {
    completedLatch.await();

    final CommandState state = commandContextRef.get().getState();
    switch (state) {
      case CANCELLED:
      case COMPLETED:
      case INITIAL:
        reportRecorder.recordApplicationExit();
        return ExitCode.OK.getCode();
      case PREPARATION_FAILED:
        reportRecorder.recordApplicationExit();
        return ExitCode.OPERATION_PREPARATION_FAILED.getCode();
      case FAILED:
        reportRecorder.recordOperationFailure();
        return ExitCode.OPERATION_FAILED.getCode();
      case ACTIVATED:
      case CRASHED:
        reportRecorder.recordApplicationFailure();
        return ExitCode.PROGRAM_FAILED.getCode();
      default:
        reportRecorder.recordApplicationFailure();
        return ExitCode.PROGRAM_FAILED.getCode();
    }
  }

  /**
   * Lets tests replace the injected request factory.
   */
  @VisibleForTesting
  void setRequestFactory(IRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  @VisibleForTesting
  void processInputAndExecuteCommand() {
    try {
      reportRecorder.recordApplicationEnter();
      final String[] args = installerParams.getStartupParams();

      // The version check comes before the help check. Both reparse the raw arguments, so an extra
      // --verbose does not stop either from matching.
      if (isVersionRequest(args)) {
        String terminalSafeCopyright = PrettyOutputRenderer.fixCopyrightSymbol(installerInfo.getCopyright());
        output.println(Messages.versionHelp(installerInfo.getVersion(), terminalSafeCopyright));
        completedLatch.countDown();
        reportRecorder.recordApplicationExit();
        return;
      }
      // Also true when no tail arguments remain, so running with no command prints the main help.
      if (isMainCliHelp(args)) {
        printMainCliHelp();
        completedLatch.countDown();
        reportRecorder.recordApplicationExit();
        return;
      }

      // Throws ParseException for unparsable arguments and BadCommandException for a missing or
      // unknown command; both are registered as preparation failures.
      final CommandType commandType = getCommandType(args);
      final IInstallationCommand<? extends ICommandRequest, ? extends ICommandResponse> cmd = createCommand(commandType);

      @SuppressWarnings("unchecked") // This is intentional code smell to avoid duplication of command types
      final IInstallationCommand<ICommandRequest, ICommandResponse> commandToExecute =
          (IInstallationCommand<ICommandRequest, ICommandResponse>) cmd;

      // The request factory decides from the parameters whether this is a help request for the
      // command; if so, only the command's help is printed and the state stays INITIAL.
      final ICommandRequest request = requestFactory.createCommandRequest(installerParams, commandType);
      if (request instanceof IHelpCommandRequest) {
        output.println(commandToExecute.help((IHelpCommandRequest) request));
        completedLatch.countDown();
        reportRecorder.recordApplicationExit();
      } else {
        // For commands that need a session, this may throw PreExecutionCommandException from
        // source-directory validation before anything is submitted.
        startExecutingCommand(commandToExecute, request);
      }
    } catch (Exception e) { // Covers command and request creation
      // Example: an unknown command name throws BadCommandException, which moves INITIAL to
      // PREPARATION_FAILED with exit code OPERATION_PREPARATION_FAILED. If cancellation already
      // left INITIAL, every changeState below fails, the state stays as cancellation set it, and
      // the listener still receives PROGRAM_FAILED.
      LOGGER.warn(Messages.cannotExecuteCommand(), e);
      int exitCode;
      // command has not been assigned - we can switch state
      if (failureTypeResolver.isPreparationFailure(e)
          && changeState(CommandState.INITIAL, CommandState.PREPARATION_FAILED)) {
        exitCode = ExitCode.OPERATION_PREPARATION_FAILED.getCode();
      } else if (failureTypeResolver.isOperationFailure(e)
          && changeState(CommandState.INITIAL, CommandState.FAILED)) {
        exitCode = ExitCode.OPERATION_FAILED.getCode();
      } else {
        exitCode = ExitCode.PROGRAM_FAILED.getCode();
        changeState(CommandState.INITIAL, CommandState.CRASHED);
      }
      // The latch is released before the message is printed and the listener is told.
      completedLatch.countDown();
      output.println(Exceptions.generatePrettyMessage(Messages.cannotExecuteCommand(), e));

      errorListener.onInstallerError(exitCode);
    }
  }

  /**
   * Called from release. Whatever branch runs, the finally block releases the latch and closes any
   * open session, as a failed one only when an exception was caught here.
   */
  void cancelCommandAndCloseSession() {
    Throwable failureCause = null;
    try {
      // if command is in the INITIAL state, it has not been activated yet, request cancellation
      // and leave
      if (changeState(CommandState.INITIAL, CommandState.CANCELLED)) {
        // Winning INITIAL to CANCELLED makes a later executeCommand fail its INITIAL to ACTIVATED
        // check and return without running; the finally block still runs on this return.
        return;
      }// if command is active - cancel it
      else if (changeState(CommandState.ACTIVATED, CommandState.CANCELLED)) {
        // The two-argument changeState copied the command into the CANCELLED context, so it can be
        // read back here.
        final IInstallationCommand<?, ?> command = getCommand();
        checkState(command != null, "Developer error: command must not be null here.");
        try {
          command.cancel();
          // A normal cancel leaves the state as CANCELLED, which waitCompletion maps to OK.
          return;
        } catch (Exception e) {
          // Example outcomes: a cancellation failure whose cause is an operation failure ends
          // FAILED, any other cause ends CRASHED; a cancellation exception without failure ends
          // COMPLETED; another CommandException ends FAILED; anything else ends CRASHED.
          if (e instanceof CommandCancellationException) {
            final CommandCancellationException ex = (CommandCancellationException) e;
            if (ex.isCancellationFailure()) {
              changeState(CommandState.CANCELLED, failureTypeResolver.isOperationFailure(ex.getCause())
                  ? CommandState.FAILED
                  : CommandState.CRASHED);
            } else {
              changeState(CommandState.CANCELLED, CommandState.COMPLETED);
            }
          } else if (e instanceof CommandException) {
            changeState(CommandState.CANCELLED, CommandState.FAILED);
          } else {
            changeState(CommandState.CANCELLED, CommandState.CRASHED);
          }

          return;
        }
      } else {
        // in case if command couldn't be cancelled by previous actions - command must be
        // in a final state because it can't be in the INITIAL or ACTIVATED state
        final CommandState state = getState();
        // A failed check throws IllegalStateException, which the catch below handles like any
        // other error here.
        checkState(state == CommandState.COMPLETED || state == CommandState.CRASHED
                || state == CommandState.PREPARATION_FAILED || state == CommandState.FAILED
                || state == CommandState.CANCELLED,
            "Command state must be " + CommandState.COMPLETED + ", " + CommandState.CRASHED + ", "
                + CommandState.PREPARATION_FAILED + ", " + CommandState.FAILED + " or " + CommandState.CANCELLED
                + " it is " + state + ".");
      }
    } catch (Exception e) {
      // Moves whatever the current state is to CRASHED. The changeState result is ignored, so a
      // state changed concurrently in the meantime is left as it is.
      final CommandState state = getState();
      changeState(state, CommandState.CRASHED);
      failureCause = e;
      output.println(Exceptions.generatePrettyMessage(null, e));
      LOGGER.debug("Error while cancelling installation", e);
    } finally {
      completedLatch.countDown();
      closeSession(failureCause);
    }
  }

  @Nullable
  private Throwable getFailureCause(@Nullable final Throwable e) {
    Throwable cause = e;
    if (e instanceof CommandCancellationException) {
      final CommandCancellationException ex = (CommandCancellationException) e;
      if (ex.isCancellationFailure()) {
        cause = ex.getCause();
      } else {
        cause = null;
      }
    } else if (e instanceof CommandException) {
      if (e.getCause() != null) {
        if (e.getCause() instanceof ExecutionException) {
          // ExecutionException is only a wrapper, take its cause
          cause = e.getCause().getCause();
        } else {
          cause = e.getCause();
        }
      } else {
        cause = e;
      }
    }
    return cause;
  }

  /**
   * Check if args has non-null command and return its type as specified in {@link
   * CommandType}.
   *
   * @throws BadCommandException
   */
  private CommandType getCommandType(String[] args) {
    // Propagates the ParseException from getCommandName for malformed arguments.
    final Optional<String> commandName = getCommandName(args);

    if (!commandName.isPresent()) {
      throw new BadCommandException(Messages.notSpecifyCommand());
    }

    final Optional<CommandType> commandTypeOpt = CommandType.fromString(commandName.get());

    if (!commandTypeOpt.isPresent()) {
      throw new BadCommandException(Messages.unknownCommand(commandName.get()));
    }

    return commandTypeOpt.get();
  }

  /**
   * Get specified command from args.
   *
   * @return Returns command string if it was found and Optional.empty() otherwise.
   */
  private Optional<String> getCommandName(String[] args) {
    // Only the first tail argument is used; any further tail arguments are not examined here.
    ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, INSTALLER_PARAMS_MAP);

    if (result.isError()) {
      throw new ParseException(result.getErrorText());
    }

    return result.getTailArgs().length == 0 ? Optional.empty() : Optional.of(result.getTailArgs()[0]);
  }

  /**
   * Create requested command.
   *
   * @param commandType specified command.
   * @return Returns the command for the specified type.
   */
  private IInstallationCommand<? extends ICommandRequest, ? extends ICommandResponse> createCommand(
      CommandType commandType) {

    // Any CommandType value without a factory method is rejected as an unknown command.
    switch (commandType) {
      case UNINSTALL:
        return commandFactory.createUninstallCommand();
      case INSTALL:
        return commandFactory.createInstallCommand();
      case QUERY:
        return commandFactory.createQueryCommand();
      case SUPPORT:
        return commandFactory.createSupportCommand();
      default:
        throw new BadCommandException(Messages.unknownCommand(commandType.toString()));
    }
  }

  private <T extends ICommandRequest, Q extends ICommandResponse> void startExecutingCommand(
      final IInstallationCommand<T, Q> cmd,
      final T request) {

    // Validation runs only when the user set the source directory and it resolved to a path. The
    // validator's exception is rethrown as PreExecutionCommandException carrying only its message,
    // so it ends as a preparation failure in processInputAndExecuteCommand.
    if (cmd.isSessionRequired()) {
      Path sourcePath = installerParams.getSourceDirectory().orElse(null);

      if (installerParams.isSourceDirectoryDefinedByUser() && sourcePath != null) {
        try {
          distroPathValidator.validateSourceDirectory(sourcePath);
        } catch (Exception e) {
          throw new PreExecutionCommandException(e.getMessage());

        }
      }

      startExecutingSessionRequiredCommand(cmd, request);
    } else {
      startExecutingNoSessionCommand(cmd, request);
    }
  }

  private <T extends ICommandRequest, Q extends ICommandResponse> void startExecutingNoSessionCommand(
      final IInstallationCommand<T, Q> cmd,
      final T request) {

    // Runs on the pool, so the calling processing task ends without waiting for the command.
    executorService.submit(() -> executeCommand(cmd, request));
  }

  private <T extends ICommandRequest, Q extends ICommandResponse> void startExecutingSessionRequiredCommand(
      final IInstallationCommand<T, Q> cmd,
      final T request) {
    // The source directory may be null here; the two callbacks decide whether the command runs or
    // the failure is reported.
    installationManager.openSession(
        installerParams.getSourceDirectory().orElse(null),
        new ISessionCallback() {
          @Override
          public void onSessionStarted(IInstallationSession session) {

            // The products cache is filled from the opened session before the command runs; if
            // that fails, the session is closed and the failure is reported as a session failure.
            executorService.submit(() -> {
              // The session open is recorded before the cache is filled, so it is recorded even
              // when filling fails.
              reportRecorder.recordSessionOpen();
              try {
                initProductsInfoCache();
              } catch (RuntimeException e) {
                // A RuntimeException is not a CommandException, so getFailureCause returns it
                // unchanged and the session is closed as failed before the failure handler is
                // queued.
                closeSession(e);
                onSessionFailure(e);
                return;
              }
              executeCommand(cmd, request);
            });
          }

          @Override
          public void onSessionFailure(Throwable error) {
            LOGGER.warn(Messages.cannotCreateSession(), error);
            executorService.submit(() -> {

              // Same precedence as in processInputAndExecuteCommand: preparation failure first,
              // then operation failure, otherwise a crash. Example: an operation failure gives
              // FAILED with exit code OPERATION_FAILED.
              final boolean isPreparationException = failureTypeResolver.isPreparationFailure(error);

              final boolean isOperationException = failureTypeResolver.isOperationFailure(error);

              final CommandState targetState;

              if (isPreparationException) {
                targetState = CommandState.PREPARATION_FAILED;
              } else if (isOperationException) {
                targetState = CommandState.FAILED;
              } else {
                targetState = CommandState.CRASHED;
              }

              final int exitCode = isPreparationException
                  ? ExitCode.OPERATION_PREPARATION_FAILED.getCode()
                  : isOperationException
                      ? ExitCode.OPERATION_FAILED.getCode()
                      : ExitCode.PROGRAM_FAILED.getCode();

              LOGGER.debug(Messages.cannotCreateSession(), error);
              // Only an INITIAL state is replaced; if cancellation got there first, the latch is
              // released without printing or notifying the listener.
              if (changeState(CommandState.INITIAL, targetState)) {
                completedLatch.countDown();
                output.println(Exceptions.generatePrettyMessage(null, error));
                errorListener.onInstallerError(exitCode);
              } else {
                completedLatch.countDown();
              }
            });
          }
        });

  }

  private <T extends ICommandRequest, Q extends ICommandResponse> void executeCommand(
      final IInstallationCommand<T, Q> cmd,
      final T request) {

    // check that command hasn't been cancelled
    if (!changeState(CommandState.INITIAL, CommandState.ACTIVATED, cmd)) {
      LOGGER.trace("Task had been cancelled before it started.");
      completedLatch.countDown();
      return;
    }

    Throwable failureCause = null;
    CommandState targetState = null;
    ExitCode exitCode = null;
    try {

      final Q response = cmd.execute(request);
      LOGGER.trace(response.toString());

      // Errors reported inside the response are aggregated instead of thrown. This transition's
      // result is not checked, so targetState and exitCode keep the aggregated values even if
      // cancellation already left ACTIVATED.
      if (!response.getExceptions().isEmpty()) {
        final ExceptionInfo info = generateAggregatedExceptionInfo(response.getExceptions());
        exitCode = info.getExitCode();
        targetState = info.getState();
        changeState(CommandState.ACTIVATED, targetState);
      } else if (changeState(CommandState.ACTIVATED, CommandState.COMPLETED)) {
        targetState = CommandState.COMPLETED;
      } else {
        targetState = CommandState.CANCELLED;
      }

    } catch (final Exception e) {
      failureCause = e;
      final String errorMessage = produceAndLogErrorMessage(e);
      targetState = getCommandState(e);
      // If cancellation already left ACTIVATED, the outcome is reported as CANCELLED and the
      // listener is skipped, though exitCode is still derived from the exception below.
      if (!changeState(CommandState.ACTIVATED, targetState)) {
        targetState = CommandState.CANCELLED;
      }
      installationLayout.generalMessage(errorMessage);
    } finally {
      // Only session commands opened a session; it is closed as failed when failureCause unwraps
      // to a non-null cause.
      if (cmd.isSessionRequired()) {
        closeSession(failureCause);
      }
      // Only the aggregated-response branch sets exitCode earlier; otherwise it is derived from
      // the thrown exception, or OK when nothing was thrown.
      if (exitCode == null) {
        exitCode = getExitCode(getFailureCause(failureCause));
      }
      // Released before the listener call below, so waitCompletion may already be reading the
      // state.
      completedLatch.countDown();
    }
    // COMPLETED and CANCELLED outcomes finish without notifying the listener.
    if (targetState == CommandState.PREPARATION_FAILED
        || targetState == CommandState.FAILED
        || targetState == CommandState.CRASHED) {
      errorListener.onInstallerError(exitCode.getCode());
    }
  }

  /**
   * Command should switch state to COMPLETED state only if there was no exceptions, In order to determine commands
   * final state regarding the value of the exceptions code we use "Fail first" approach, by analogy with validated
   * fields.
   *
   * @param exceptions List of exceptions code that occurred during current command execution.
   *
   * @return current process exceptionInfo.
   */
  private ExceptionInfo generateAggregatedExceptionInfo(final List<CommandException> exceptions) {
    // Called only with a non-empty list. Example: causes mapping to OPERATION_FAILED and
    // PROGRAM_FAILED give PROGRAM_FAILED. When neither of those two codes is present, for instance
    // a single cancellation that maps to OK, the code falls back to OPERATION_PREPARATION_FAILED.
    final Set<ExitCode> exitCodes = exceptions.stream().map(e -> getExitCode(getFailureCause(e)))
        .collect(Collectors.toSet());
    final ExitCode exitCode = exitCodes.contains(ExitCode.PROGRAM_FAILED)
        ? ExitCode.PROGRAM_FAILED
        : (exitCodes.contains(ExitCode.OPERATION_FAILED)
            ? ExitCode.OPERATION_FAILED
            : ExitCode.OPERATION_PREPARATION_FAILED);

    final Set<CommandState> states = exceptions.stream().map(e -> getCommandState(e)).collect(Collectors.toSet());
    // Same worst-first order for states: CRASHED over FAILED over CANCELLED, with
    // PREPARATION_FAILED otherwise. Example: FAILED and CANCELLED give FAILED.
    CommandState state = states.contains(CommandState.CRASHED)
        ? CommandState.CRASHED
        : (states.contains(CommandState.FAILED)
            ? CommandState.FAILED
            : (
                states.contains(CommandState.CANCELLED)
                    ? CommandState.CANCELLED
                    : CommandState.PREPARATION_FAILED
            )
        );

    return new ExceptionInfo(state, exitCode);
  }

  /**
   * Aggregate all kind of exceptions in one command exit code in accordance with the exceptions nature.
   *
   * @param e Command exception if it exists or null in other case.
   *
   * @return current command process exit code.
   */
  private ExitCode getExitCode(@Nullable final Throwable e) {
    if (e == null) {
      return ExitCode.OK;
    }
    // Callers often pass an already unwrapped cause, so unwrapping can happen twice; when it
    // yields null, the exception itself is classified. Example: a CommandException wrapping an
    // ExecutionException whose cause is an operation failure gives OPERATION_FAILED.
    Throwable failureCause = getFailureCause(e);
    if (failureCause == null) {
      failureCause = e;
    }
    if (failureTypeResolver.isPreparationFailure(failureCause)) {
      return ExitCode.OPERATION_PREPARATION_FAILED;
    }
    if (failureTypeResolver.isOperationFailure(failureCause)) {
      return ExitCode.OPERATION_FAILED;
    }
    return ExitCode.PROGRAM_FAILED;
  }

  private CommandState getCommandState(final Exception e) {
    // Any cancellation exception counts as CANCELLED, whether or not it reports a cancellation
    // failure; failures are classified from the unwrapped cause in the same order as getExitCode.
    if (e instanceof CommandCancellationException) {
      return CommandState.CANCELLED;
    }
    Throwable failureCause = getFailureCause(e);
    if (failureCause == null) {
      failureCause = e;
    }
    if (failureTypeResolver.isPreparationFailure(failureCause)) {
      return CommandState.PREPARATION_FAILED;
    }
    if (failureTypeResolver.isOperationFailure(failureCause)) {
      return CommandState.FAILED;
    }
    return CommandState.CRASHED;
  }

  /**
   * Generate exception-dependent message logging and return it.
   *
   * @param e caught exception.
   */
  private String produceAndLogErrorMessage(final Exception e) {
    String errorMessage;
    // Bad commands get a usage-style message that names the application. Other pre-execution
    // failures are logged at debug level without the stack trace, while the later branches pass
    // the exception to the logger.
    if (e instanceof PreExecutionCommandException) {
      if (e instanceof BadCommandException) {
        errorMessage = Messages.badCommand(e.getMessage(), CommandConstants.APP_NAME);
        LOGGER.debug(errorMessage);
      } else if (e instanceof PreconditionsFailedException) {
        errorMessage = Exceptions.generatePrettyMessage(Messages.cannotExecuteCommand(), e);
        LOGGER.debug(errorMessage);
      } else {
        errorMessage = Exceptions.generatePrettyMessage(Messages.cannotExecuteCommand(), e);
        LOGGER.debug(errorMessage);
      }
    } else if (e instanceof CommandCancellationException) {
      errorMessage = Exceptions.generatePrettyMessage(null, e);
      final CommandCancellationException ex = (CommandCancellationException) e;
      if (!ex.isCancellationFailure()) {
        LOGGER.debug(errorMessage);
      } else {
        // Only a failed cancellation is logged as a warning with its stack trace; a normal
        // cancellation stays at debug level.
        LOGGER.warn(errorMessage, e);
      }
    } else if (e instanceof CommandExecutionException) {
      errorMessage = Exceptions.generatePrettyMessage(Messages.cannotExecuteCommand(), e);
      LOGGER.debug(errorMessage, e);
    } else {
      errorMessage = Exceptions.generatePrettyMessage(Messages.cannotExecuteCommand(), e);
      LOGGER.debug(errorMessage, e);
    }
    return errorMessage;
  }

  /**
   * Close the current session if it is opened, as a failed one if there is a failure cause.
   *
   * @param failureCause cause of command preparation failure or {@code null} if none.
   */
  private void closeSession(
      @Nullable final Throwable failureCause) {
    // Every exception is swallowed and logged at debug level, so callers that close from a finally
    // block keep going. A cancellation that is not a failure unwraps to null and closes the
    // session normally.
    try {
      final Optional<IInstallationSession> session = installationManager
          .currentSessionIfOpened();

      if (session.isPresent()) {
        final Throwable cause = getFailureCause(failureCause);
        if (cause == null) {
          // close the session
          // NOTE get() call is necessary here to prevent termination of the application
          // while closing the session
          installationManager.closeSession().get();
        } else {
          // close the session with failure
          // NOTE get() call is necessary here to prevent termination of the application
          // while closing the session
          installationManager.closeFailedSession(cause).get();
        }
      }
    } catch (Exception e) {
      LOGGER.debug("Error while closing session", e);
    }
  }

  private void printMainCliHelp() {
    output.println(mainCliHelp.help());
  }

  private boolean isHelpParam(String str) {
    // Matching ignores case except for "/?": "HELP", "-Help", "--HELP" and "-H" all match.
    return str.equalsIgnoreCase(HELP_PARAM)
        || str.equalsIgnoreCase("-" + HELP_PARAM)
        || str.equalsIgnoreCase("--" + HELP_PARAM)
        || str.equalsIgnoreCase("-h")
        || str.equals("/?");
  }

  private <T extends ICommandRequest, Q extends ICommandResponse> boolean changeState(CommandState expectedState,
      CommandState nextState, IInstallationCommand<T, Q> command) {
    // The compare-and-set is against the exact context object just read. Contexts are always newly
    // built and AtomicReference compares by identity, so any transition made in between makes this
    // one fail. It always builds a context with a command, so nextState must not be INITIAL.
    final CommandContext currentCommandContext = this.commandContextRef.get();
    return currentCommandContext.getState() == expectedState
        && this.commandContextRef.compareAndSet(currentCommandContext, new CommandContext(nextState, command));
  }

  private boolean changeState(CommandState expectedState, CommandState nextState) {
    final CommandContext currentCommandContext = this.commandContextRef.get();

    // An existing command is carried into the new context. Without one, the one-argument
    // constructor is used, which rejects ACTIVATED and COMPLETED with IllegalArgumentException.
    if (currentCommandContext.getCommand() != null) {
      return currentCommandContext.getState() == expectedState
          && this.commandContextRef.compareAndSet(currentCommandContext, new CommandContext(nextState,
          currentCommandContext.getCommand()));
    }

    return currentCommandContext.getState() == expectedState
        && this.commandContextRef.compareAndSet(currentCommandContext, new CommandContext(nextState));
  }

  @Nonnull
  private CommandState getState() {
    return this.commandContextRef.get().getState();
  }

  @Nullable
  private IInstallationCommand<?, ?> getCommand() {
    return this.commandContextRef.get().getCommand();
  }

  private boolean isVersionParam(String str) {
    // Only "--version" is accepted, in any letter case; no short form is recognised.
    return str.equalsIgnoreCase("--" + VERSION_PARAM);
  }

  private boolean isMainCliHelp(String[] args) {
    // Parse errors are not checked here; only the tail arguments decide. Example: no arguments or
    // just "-h" print the main help, while "install" followed by "-h" leaves two tail arguments
    // and does not.
    final ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, HELP_PARAMS_MAP);
    final String[] cmdArgs = result.getTailArgs();

    return cmdArgs.length == 0
        || (cmdArgs.length == 1 && isHelpParam(cmdArgs[0]));
  }

  private boolean isVersionRequest(String[] args) {
    final ParametersParser.ParseResult result = new ParametersParser().parseBySpecification(args, HELP_PARAMS_MAP);
    final String[] cmdArgs = result.getTailArgs();

    // Needs exactly one tail argument, so "--version" combined with a command name is not a
    // version request.
    return cmdArgs.length == 1 && isVersionParam(cmdArgs[0]);
  }

  private void initProductsInfoCache() {
    // Distro products are cached only when a distro was found, keyed by product key; installed
    // products are always cached. Any exception propagates to the RuntimeException handler in
    // onSessionStarted.
    if (installationManager.currentSession().distro().isDistroFound()) {
      installationManager.currentSession().distro().getProducts().forEach(p ->
          productsInfoCache.addDistroProductInfo(p.getProductKey(), p)
      );
    }
    installationManager.currentSession().target().getInstalledProducts().forEach(p ->
        productsInfoCache.addInstalledProductInfo(p.getKey(), p)
    );
  }

  enum CommandState {
    /**
     * INITIAL lasts until execution or cancellation claims it, ACTIVATED while the command runs;
     * the rest are outcomes that waitCompletion maps to exit codes.
     */
    INITIAL, ACTIVATED, COMPLETED, PREPARATION_FAILED, FAILED, CRASHED, CANCELLED
  }

  /**
   * Immutable pair of state and command that is swapped as a whole in commandContextRef. Its
   * constructors reject pairings the transitions must never produce, such as ACTIVATED without a
   * command.
   */
  private static final class CommandContext {

    private final CommandState state;
    private final IInstallationCommand<?, ?> command;

    /**
     * Construct new CommandContext for CommandState.INITIAL, CommandState.CRASHED,
     * CommandState.PREPARATION_FAILED, CommandState.FAILED or CommandState.CANCELLED;
     */
    CommandContext(CommandState state) {
      // Any other state throws IllegalArgumentException, so ACTIVATED and COMPLETED can only exist
      // together with a command.
      checkArgument(
          state == CommandState.INITIAL
              || state == CommandState.CRASHED
              || state == CommandState.PREPARATION_FAILED
              || state == CommandState.FAILED
              || state == CommandState.CANCELLED,
          "state can be " + CommandState.INITIAL + ", " + CommandState.CRASHED + ", " + CommandState.PREPARATION_FAILED
              + ", " + CommandState.FAILED + " or " + CommandState.CANCELLED + " when the command is null it is "
              + state
      );
      this.state = state;
      this.command = null;
    }

    /**
     * Construct new CommandContext for CommandState.ACTIVATED, CommandState.CANCELLED, CommandState.COMPLETED,
     * CommandState.PREPARATION_FAILED, CommandState.FAILED or CommandState.CRASHED;
     */
    private CommandContext(CommandState state, IInstallationCommand<?, ?> command) {
      checkArgument(
          state != null &&
              (state == CommandState.ACTIVATED || state == CommandState.CANCELLED || state == CommandState.COMPLETED
                  || state == CommandState.PREPARATION_FAILED || state == CommandState.CRASHED
                  || state == CommandState.FAILED),
          "state can be " + CommandState.ACTIVATED + ", " + CommandState.CANCELLED + ", " + CommandState.COMPLETED
              + ", " + CommandState.PREPARATION_FAILED + ", " + CommandState.CRASHED + " or " + CommandState.FAILED
              + " when the command is not null it is " + state
      );
      // INITIAL is excluded above and the command is required, so a context with a command can
      // never return to INITIAL.
      checkArgument(command != null, "command must not be null.");
      this.state = state;
      this.command = command;
    }

    @Nonnull
    CommandState getState() {
      return this.state;
    }

    @Nullable
    IInstallationCommand<?, ?> getCommand() {
      return this.command;
    }

    @Override
    public int hashCode() {
      // AtomicReference.compareAndSet compares references, not equals, so these two methods play
      // no part in state transitions.
      return Objects.hash(state, command);
    }

    @Override
    public boolean equals(final Object that) {
      if (this == that) {
        return true;
      }
      if (that == null) {
        return false;
      }
      if (getClass() != that.getClass()) {
        return false;
      }
      CommandContext thatContext = (CommandContext) that;
      return this.state == thatContext.state && this.command == thatContext.command;
    }
  }

  /**
   * Carries the aggregated state and exit code from generateAggregatedExceptionInfo back to
   * executeCommand.
   */
  private static class ExceptionInfo {

    private CommandState state;
    private ExitCode exitCode;

    ExceptionInfo(CommandState state, ExitCode exitCode) {
      this.state = state;
      this.exitCode = exitCode;
    }

    CommandState getState() {
      return state;
    }

    ExitCode getExitCode() {
      return exitCode;
    }

  }
}
