/*
 * Declares the localizable texts of the support command as annotated interface methods.
 * LocalizableFactory builds the shared Messages implementation, and each method's @DefaultString
 * supplies its default text. SupportCommand reads its console and error texts through Messages;
 * one error text comes from another messages interface.
 */
package com._1c.installer.cli.commands.support;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
public interface IMessagesList {

    /**
     * Shared instance created from this interface; callers reach every text as
     * IMessagesList.Messages instead of implementing the interface.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} marks where the method's argument is placed in the text.
     */
    @DefaultString("Path is invalid, \"{0}\".")
    String pathIsInvalid(String path);

    @DefaultString("Parameters for command \"support\" are not specified.")
    String noParams();

    @DefaultString("Cannot suppress reports for operation and program failures.")
    String failedSuppressReport();

    @DefaultString("Cannot export failure reports.")
    String cannotExportFailureReports();

    @DefaultString("No 1C:Enterprise Installer failures found.")
    String notFoundFailures();

    @DefaultString("Parameter \"failures\" is missing.")
    String noFailures();

    @DefaultString("Parameter for \"failures\" is not specified. Possible parameter values: list, export, suppress.")
    String noActionForFailures();

    /**
     * SupportCommand prints each started text before its action and the matching finished text
     * only after the action succeeded.
     */
    @DefaultString("Suppress failure reports is started...")
    String suppressFailureReportsStarted();

    @DefaultString("Suppress failure reports is finished.")
    String suppressFailureReportsFinished();

    @DefaultString("Export failure reports is started.")
    String exportFailureReportsStarted();

    @DefaultString("Export failure reports is finished.")
    String exportFailureReportsFinished();

    @DefaultString("Export failure reports")
    String exportFailureReportsStatus();

    /**
     * SupportCommand passes the absolute, normalized zip path of a finished export to fill {0}.
     */
    @DefaultString("Exported failure reports file is {0}.")
    String exportedFile(Path filePath);

    @DefaultString("Cannot clean failure reports.")
    String cannotCleanFailureReports();

    @DefaultString("Cannot clean reports.")
    String cannotCleanReports();

    @DefaultString("Cleaning failed reports started...")
    String cleanFailedReportsStarted();

    @DefaultString("Cleaning failed reports finished.")
    String cleanFailedReportsFinished();

    @DefaultString("Cleaning all reports started...")
    String cleanAllReportsStarted();

    @DefaultString("Cleaning all reports finished.")
    String cleanAllReportsFinished();

    @DefaultString("Date:")
    String date();

    @DefaultString("Type:")
    String type();

    @DefaultString("Path:")
    String path();

    @DefaultString("Failure:")
    String failure();

    @DefaultString("List of previous failures:")
    String listOfPreviousFailures();

    @DefaultString("Program failure")
    String programFailure();

    @DefaultString("Operation failure")
    String operationFailure();

    @DefaultString("Failures report export has been cancelled.")
    String exportFailuresIsInterrupted();

}
