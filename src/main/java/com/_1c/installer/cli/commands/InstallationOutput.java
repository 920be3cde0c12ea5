/*
 * Turns installation callbacks into formatted console text using a small state machine. Each
 * public callback wraps its arguments in an event object, appends it to eventQueue and submits
 * processEvents to the output pool. processEvents drains the queue and passes each event to the
 * current state. That state calls the event's method for it (installation, productInstallation or
 * productDetails) and stores the state that method returns. An event prints only in the states it
 * overrides, so one callback renders differently depending on earlier events and is dropped
 * silently where it has no override.
 */
package com._1c.installer.cli.commands;

import com._1c.installer.cli.app.IOutput;
import com._1c.installer.cli.app.InstallerCliOutputPool;
import com._1c.installer.cli.app.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IInstallationOutput} для CLI.
 * 
 */
public class InstallationOutput implements IInstallationOutput
{

	private static final Logger LOGGER = LoggerFactory.getLogger(InstallationOutput.class);

	/**
	 * Receives the processEvents tasks; every callback submits one task after queuing its event.
	 */
	@Inject
	private InstallerCliOutputPool outputPool;

	@Inject
	private IOutput output;

	/**
	 * Events are queued rather than printed by the caller so rendering happens in tasks on
	 * outputPool; a task that finds the queue already drained by an earlier task does nothing.
	 */
	private final Queue<IOutputEvent> eventQueue = new LinkedBlockingQueue<IOutputEvent>();

	/**
	 * Текущее состояние вывода. События из {@link #eventQueue} разбираются последовательно,
	 * каждое событие обрабатывается в зависимости от этого состояния и возвращает следующее.
	 */
	private volatile IState state = IOutputEvent::installation;

	/**
	 * Handlers in the productDetails state erase its drawn line before printing, and step draws it
	 * again after ITEM_PAD.
	 */
	private final ProgressBar progressBar = new ProgressBar(42);

	/**
	 * Takes events in queue order and threads state through them, so each event sees the state
	 * left by the one before; the loop ends once poll has emptied the queue.
	 */
	private void processEvents()
	{
		while(!eventQueue.isEmpty()) {
			final IOutputEvent event = eventQueue.poll();
			state = state.apply( event );
		}
	}

	@Override
	public void generalMessage(String message) {
		// Every callback below follows this order: queue the event first, then submit the drain
		// task, so the task finds this event unless an earlier task already handled it.
		eventQueue.add(new GeneralMessageEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void installationBegin(String message) {
		eventQueue.add(new InstallationBeginEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void installationEnd(String message) {
		eventQueue.add(new InstallationEndEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productInstallationBegin(String message) {
		eventQueue.add(new ProductInstallationBeginEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productInstallationDetail(String message) {
		eventQueue.add(new ProductInstallationDetailEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productInstallationEnd(String message) {
		eventQueue.add(new ProductInstallationEndEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productInstallationError(String message, @Nullable Throwable th) {
		eventQueue.add(new ProductInstallationErrorEvent(message, th));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productProgressUpdate(double progress) {
		eventQueue.add(new ProductProgressUpdateEvent(progress));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void productStatusUpdate(String status) {
		eventQueue.add(new ProductStatusUpdateEvent(status));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void cancellationNotPossible(String description) {
		eventQueue.add(new CancellationNotPossibleEvent(description));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void cancellationBegin(String message) {
		eventQueue.add(new CancellationBeginEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void cancellationEnd(String message) {
		eventQueue.add(new CancellationEndEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void cancellationError(String message) {
		eventQueue.add(new CancellationErrorEvent(message));
		outputPool.submit(this::processEvents);
	}

	@Override
	public void installationError(String message, Throwable th) {
		eventQueue.add(new InstallationErrorEvent(message, th));
		outputPool.submit(this::processEvents);
	}

	/**
	 * Progress text is logged only at trace level, unlike print and println, which log at debug.
	 */
	private void outputProgress(String text) {
		output.print(text);
		LOGGER.trace(text);
	}

	/**
	 * Null text produces neither console output nor a log entry.
	 */
	private void print(@Nullable String text) {
		if (text != null)
		{
			output.print(text);
			LOGGER.debug(text);
		}
	}

	private void println(@Nullable String text) {
		if (text != null)
		{
			output.println(text);
			LOGGER.debug(text);
		}
	}

	/**
	 * Chooses one of three outputs. With text, the text is printed and logged as a warning, with
	 * the throwable if there is one. With only a throwable, its stack trace is printed instead.
	 * With neither, nothing happens.
	 */
	private void println(@Nullable String text, @Nullable Throwable th) {
		if (text != null && th != null)
		{
			output.println(text);
			LOGGER.warn(text, th);
		}
		else if (text != null)
		{
			output.println(text);
			LOGGER.warn(text);
		}
		else if (th != null)
		{
			// The stack trace is rendered into memory so it reaches output as one string; flush is
			// needed because the PrintWriter buffers, and toString before it could miss text.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(out);
			th.printStackTrace(writer);
			writer.flush();
			output.println(out.toString());
			LOGGER.warn("", th);
		}
	}

	/**
	 * Writes the platform line separator, which leaves an empty line when the previous line was
	 * already ended.
	 */
	private void separator()
	{
		output.print(PrettyOutputRenderer.SEPARATOR);
	}

	/**
	 * Состояние вывода: по событию выполняет действия и возвращает следующее состояние.
	 */
	interface IState extends Function<IOutputEvent, IState>
	{
	}

	/**
	 * The default for each state keeps that state and prints nothing; for example, a
	 * ProductProgressUpdateEvent arriving in installation leaves the state at installation with no
	 * output.
	 */
	interface IOutputEvent
	{
		default IState installation()
		{
			return IOutputEvent::installation;
		}

		default IState productInstallation()
		{
			return IOutputEvent::productInstallation;
		}

		default IState productDetails()
		{
			return IOutputEvent::productDetails;
		}
	}

	class GeneralMessageEvent implements IOutputEvent
	{
		private String message;

		GeneralMessageEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState installation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(message);
			return IOutputEvent::productInstallation;
		}

		@Override
		public IState productDetails()
		{
			// In productDetails a progress bar may be on screen. erase is given 4, the length of
			// ITEM_PAD, which is the prefix written before each bar. The message is padded to line
			// up with the item lines.
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			println(PrettyOutputRenderer.padItem(message));
			return IOutputEvent::productDetails;
		}
	}

	class InstallationBeginEvent implements IOutputEvent
	{
		private String message;

		InstallationBeginEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState installation()
		{
			println(message);
			separator();
			// Beginning an installation moves to productInstallation, the only state in which
			// ProductInstallationBeginEvent prints.
			return IOutputEvent::productInstallation;
		}
	}

	class InstallationEndEvent implements IOutputEvent
	{
		private String message;

		InstallationEndEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState productInstallation()
		{
			println(message);
			// Returning to installation lets a later InstallationBeginEvent be handled again.
			return IOutputEvent::installation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			println(message);
			return IOutputEvent::installation;
		}

	}

	/**
	 * From every state it prints the message and returns to installation; from productDetails the
	 * bar is erased and an empty line is added first.
	 */
	class CancellationErrorEvent implements IOutputEvent
	{
		private String message;

		CancellationErrorEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState installation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			separator();
			// Passing null for the throwable takes the text-only branch, so the message is logged
			// as a warning rather than at debug.
			println(message, null);
			return IOutputEvent::installation;
		}
	}

	/**
	 * Works like CancellationErrorEvent, but the throwable goes to the log with the message, or
	 * its stack trace goes to the console when the message is null.
	 */
	class InstallationErrorEvent implements IOutputEvent
	{
		private String message;
		private Throwable th;

		InstallationErrorEvent(String message, Throwable th)
		{
			this.message = message;
			this.th = th;
		}

		@Override
		public IState installation()
		{
			println(message, th);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(message, th);
			return IOutputEvent::installation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			separator();
			println(message, th);
			return IOutputEvent::installation;
		}

	}

	class CancellationEndEvent implements IOutputEvent
	{
		private String message;

		CancellationEndEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState installation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			separator();
			println(message);
			return IOutputEvent::installation;
		}
	}

	class ProductInstallationBeginEvent implements IOutputEvent
	{
		private String message;

		ProductInstallationBeginEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState productInstallation()
		{
			println(PrettyOutputRenderer.padItem(message));
			// This is the only transition into productDetails, so progress, status and detail
			// events print only between a product's begin event and its end, error or
			// cancellation.
			return IOutputEvent::productDetails;
		}
	}

	class ProductInstallationDetailEvent implements IOutputEvent
	{
		private String message;

		ProductInstallationDetailEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState productDetails()
		{
			// Written straight to output, so detail lines are not logged and the bar is not erased
			// first.
			output.println(PrettyOutputRenderer.padItem(PrettyOutputRenderer.beginItem(message)));
			return IOutputEvent::productDetails;
		}
	}

	class ProductInstallationEndEvent implements IOutputEvent
	{
		private String message;

		ProductInstallationEndEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState productInstallation()
		{
			println(PrettyOutputRenderer.padItem(message));
			separator();
			// A product end returns to productInstallation after an empty line, ready for the next
			// product's begin event.
			return IOutputEvent::productInstallation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			println(PrettyOutputRenderer.padItem(message));
			separator();
			return IOutputEvent::productInstallation;
		}
	}

	/**
	 * In installation state it prints and moves to productInstallation. In productInstallation it
	 * prints with the throwable and returns to installation. In productDetails it prints the
	 * message alone and stays at product level.
	 */
	class ProductInstallationErrorEvent implements IOutputEvent
	{
		private String message;
		private Throwable th;

		ProductInstallationErrorEvent(String message, @Nullable Throwable th)
		{
			this.message = message;
			this.th = th;
		}

		@Override
		public IState productInstallation()
		{
			separator();
			// The padded message goes through the warning path together with the throwable.
			println(PrettyOutputRenderer.padItem(message), th);
			separator();
			return IOutputEvent::installation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			separator();
			println(PrettyOutputRenderer.padItem(message));
			separator();
			return IOutputEvent::productInstallation;
		}

		@Override
		public IState installation()
		{
			println(PrettyOutputRenderer.padItem(message));
			separator();
			return IOutputEvent::productInstallation;
		}
	}

	class ProductProgressUpdateEvent implements IOutputEvent
	{
		private double progress;

		ProductProgressUpdateEvent(double progress)
		{
			this.progress = progress;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			// The bar is redrawn in place: the old bar is erased, then step draws the new value
			// after ITEM_PAD with print, leaving the line open for the next erase.
			print(PrettyOutputRenderer.ITEM_PAD + progressBar.step(progress));
			return IOutputEvent::productDetails;
		}
	}

	class ProductStatusUpdateEvent implements IOutputEvent
	{
		private String status;

		ProductStatusUpdateEvent(String status)
		{
			this.status = status;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			// The status goes above the bar as a "  - " item padded by four spaces, so "copying"
			// reads "      - copying"; step() without a value then redraws the bar below it.
			println(PrettyOutputRenderer.padItem(PrettyOutputRenderer.startItem(status)));
			print(PrettyOutputRenderer.ITEM_PAD + progressBar.step());
			return IOutputEvent::productDetails;
		}
	}

	class CancellationNotPossibleEvent implements IOutputEvent
	{
		private String description;

		CancellationNotPossibleEvent(String description)
		{
			this.description = description;
		}

		@Override
		public IState installation()
		{
			println(description);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(PrettyOutputRenderer.padItem(description));
			return IOutputEvent::productInstallation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			println(PrettyOutputRenderer.padItem(description));
			// As with status updates, the bar is redrawn after the note so it stays at the bottom.
			print(PrettyOutputRenderer.ITEM_PAD + progressBar.step());
			return IOutputEvent::productDetails;
		}
	}

	class CancellationBeginEvent implements IOutputEvent
	{
		private String message;

		CancellationBeginEvent(String message)
		{
			this.message = message;
		}

		@Override
		public IState installation()
		{
			println(message);
			return IOutputEvent::installation;
		}

		@Override
		public IState productInstallation()
		{
			println(message);
			return IOutputEvent::productInstallation;
		}

		@Override
		public IState productDetails()
		{
			outputProgress(progressBar.erase(PrettyOutputRenderer.ITEM_PAD.length()));
			separator();
			println(message);
			// Cancellation leaves productDetails for productInstallation, so later progress events
			// for the product print nothing.
			return IOutputEvent::productInstallation;
		}
	}
}
