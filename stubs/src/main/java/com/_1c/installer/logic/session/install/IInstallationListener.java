package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ProductKey;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Stand-in: hears how an installation run goes: its preconditions, each product's progress, the
 * end of the run and its cancellation.
 */
public interface IInstallationListener {

    void onInstallationStarted();

    void onProductInstallationStarted(ProductKey productKey);

    void onProductUninstallationStarted(ProductKey productKey);

    void onProductInstallationStatusUpdated(ProductKey productKey, String status);

    void onProductUninstallationStatusUpdated(ProductKey productKey, String status);

    /**
     * @param progress from 0 to 1
     */
    void onProductInstallationProgressUpdated(ProductKey productKey, double progress);

    /**
     * @param progress from 0 to 1
     */
    void onProductUninstallationProgressUpdated(ProductKey productKey, double progress);

    void onProductInstallationComplete(ProductKey productKey);

    void onProductModificationStarted(ProductKey productKey);

    void onProductModificationStatusUpdated(ProductKey productKey, String status);

    void onProductModificationProgressUpdated(ProductKey productKey, double progress);

    void onProductModificationComplete(ProductKey productKey);

    void onProductModificationError(ProductKey productKey, String messageText, @Nullable Throwable exception,
            boolean isRollbackable);

    void onProductUninstallationError(ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
            boolean canBeInterrupted);

    void onProductUninstallationComplete(ProductKey productKey);

    void onProductInstallationError(ProductKey productKey, String errorMessage, @Nullable Throwable rootCause,
            boolean rollbackExecuted);

    void onInstallationError(String errorMessage, List<String> executedStepsMessages,
            List<String> notExecutedStepsMessages, @Nullable String uncheckedErrorMessage,
            @Nullable String uncheckedRollbackErrorMessage, List<String> userRecoveryInstructions,
            List<String> rollbackedStepsMessages, Throwable rootCause);

    void onInstallationErrorRolledBack(String errorMessage, List<String> executedStepDescriptions,
            List<String> notExecutedStepDescriptions, @Nullable String uncheckedErrorMessage,
            @Nullable String uncheckedRollbackErrorMessage, List<String> userRecoveryInstructions,
            List<String> notExecutedStepDescriptionsCheckedForRollback, Throwable rootCause);

    void onInstallationComplete();

    void onInstallationCancellationForbidden();

    /**
     * A precondition not confirmed by the request failed; nothing was installed. The listener may
     * start the installation again from here with the confirmation.
     */
    void onPreconditionsFailed(IPreconditionFailure failure);

    void onProductInstallationRollback(ProductKey productKey, String errorMessage);

    void onProductInstallationRollbackError(ProductKey productKey, String errorMessage,
            @Nullable Throwable rootCause, List<String> userRecoveryInstructions);

    void onProductUninstallationRollback(ProductKey productKey, String errorMessage);

    void onProductUninstallationRollbackError(ProductKey productKey, String errorMessage,
            @Nullable Throwable rootCause, List<String> userRecoveryInstructions);

    void onProductModificationRollback(ProductKey productKey, String errorMessage);

    void onProductModificationRollbackError(ProductKey productKey, String errorMessage,
            @Nullable Throwable rootCause, List<String> userRecoveryInstructions);

    void onInstallationPartialComplete(List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
            List<String> userRecoveryInstruction, List<String> notExecutedStepsMessagesCheckedForRollback);

    void onCancellationRequested();

    void onCancellationPlanned(String uninterruptibleStepDescription);

    void onCancellationStarted(List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
            String uncompletedStepStatusDescription, List<String> notExecutedStepsMessagesCheckedForRollback);

    void onCancellationNotNecessary(List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
            List<String> notExecutedStepsMessagesCheckedForRollback);

    void onCancellationComplete(List<String> executedStepsMessages, List<String> notExecutedStepsMessages,
            @Nullable String uncheckedErrorMessage, @Nullable String uncheckedRollbackErrorMessage,
            List<String> notExecutedStepsMessagesCheckedForRollback);

    void onCancellationError(String errorMessage, List<String> executedStepsMessages,
            List<String> notExecutedStepsMessages, @Nullable String uncheckedErrorMessage,
            @Nullable String uncheckedRollbackErrorMessage, List<String> userRecoveryInstructions,
            List<String> notExecutedStepsMessagesCheckedForRollback, Throwable rootCause);

    void onNoCancellation();
}
