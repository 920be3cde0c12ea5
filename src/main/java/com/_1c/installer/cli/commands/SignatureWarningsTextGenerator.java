/*
 * Builds human-readable signature warning text as signature validation reports problems, with one
 * callback each for distros, products, components and installers. Each callback handles an
 * unsigned file or a signature that cannot be verified. It adds an item line naming the element,
 * then an indented line with the bare file name. For unverifiable signatures it also adds indented
 * certificate notes. All lines accumulate in one joiner across calls, and getText returns
 * everything collected so far.
 */
package com._1c.installer.cli.commands;

import com._1c.installer.logic.session.distro.SimpleSignatureValidationListener;
import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.distro.DistroSignatureStatus;
import com._1c.installer.model.distro.distro.InstallerComponent;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.installer.sign.CertificateDescr;
import com._1c.installer.sign.FileSignatureStatus;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;
import java.util.StringJoiner;

public class SignatureWarningsTextGenerator extends SimpleSignatureValidationListener {

	/**
	 * Shared by every callback and never cleared, so one instance collects warnings for its whole
	 * life; with no warnings, getText returns an empty string.
	 */
	private StringJoiner joiner = new StringJoiner(System.lineSeparator());


	String getText() {
		return joiner.toString();
	}

	@Override
	public void onDistroWarning(DistroInfo info) {
		DistroSignatureStatus status = info.getSignatureStatus();
		// Being unsigned takes precedence; a signed distro without a warning adds nothing.
		if (!status.isSigned()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.distroIsNotSigned(info.getTitle())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getDistroFileName()))));
		} else if (status.hasDarSignatureWarning()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.cannotVerifyDistroSignature(info.getTitle())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getDistroFileName()))));
			addCertStatusMessages(status.isCertPathLeadsToTrustedAuthorityCert(), status.getCerts());
		}
	}

	@Override
	public void onProductWarning(DistroProductInfo info) {
		FileSignatureStatus status = info.getParSignatureStatus();
		if (!status.isSigned()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.productIsNotSigned(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
		} else if (status.hasSignatureWarning()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.cannotVerifyProductSignature(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
			addCertStatusMessages(status.isCertPathLeadsToTrustedAuthorityCert(), status.getCerts());
		}
	}

	@Override
	public void onComponentWarning(DistroComponentInfo info) {
		FileSignatureStatus status = info.getCarSignatureStatus();
		if (!status.isSigned()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.componentIsNotSigned(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
		} else if (status.hasSignatureWarning()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.cannotVerifyComponentSignature(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
			addCertStatusMessages(status.isCertPathLeadsToTrustedAuthorityCert(), status.getCerts());
		}
	}

	@Override
	public void onInstallerWarning(InstallerComponent info) {
		FileSignatureStatus status = info.getCarSignatureStatus();
		if (!status.isSigned()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.installerIsNotSigned(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
		} else if (status.hasSignatureWarning()) {
			joiner.add(PrettyOutputRenderer.startItem(IMessagesList.Messages.cannotVerifyInstallerSignature(info.getDisplayName())));
			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.filePrefix(filenameOnly(status.getFile()))));
			addCertStatusMessages(status.isCertPathLeadsToTrustedAuthorityCert(), status.getCerts());
		}
	}

	/**
	 * Scans the certificates from last to first and stops at the first one that is not actual, so
	 * the expiry note appears at most once. For example, [ok, expired, expired] yields one line.
	 * The trusted-authority note is checked independently and can follow it.
	 */
	private void addCertStatusMessages(boolean pathLeadsToTa, List<CertificateDescr> certs) {
    	for (int i = certs.size() - 1; i >= 0; i--) {
    		CertificateDescr cert = certs.get(i);
    		if (!cert.isActual()) {
    			joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.certificateExpired()));
    			break;
    		}
    	}
    	if (!pathLeadsToTa) {
    		joiner.add(PrettyOutputRenderer.padItem(IMessagesList.Messages.unknownCertificate()));
    	}
	}

    /**
     * Keeps the text after the last slash or backslash, whichever comes later. For "a/b\c.txt",
     * the slash is at 1 and the backslash at 3, giving "c.txt". A trailing separator such as
     * "dir/" gives "", and a value without separators is returned unchanged.
     */
    private static String filenameOnly(String value) {
    	int i = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
    	return i != -1 ? (i + 1 == value.length()) ? "" : value.substring(i + 1) : value;
    }


    @Localizable
    interface IMessagesList {

    	/**
    	 * Created once when the interface is initialized and shared by all instances.
    	 */
    	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    	@DefaultString("Distro \"{0}\" is not signed.")
    	String distroIsNotSigned(String name);

    	@DefaultString("A digital signature of \"{0}\" distro cannot be verified.")
    	String cannotVerifyDistroSignature(String name);

    	@DefaultString("Product \"{0}\" is not signed.")
    	String productIsNotSigned(String name);

    	@DefaultString("A digital signature of \"{0}\" product cannot be verified.")
    	String cannotVerifyProductSignature(String name);

    	@DefaultString("Component \"{0}\" is not signed.")
    	String componentIsNotSigned(String name);

    	@DefaultString("Installer \"{0}\" is not signed.")
    	String installerIsNotSigned(String name);

    	@DefaultString("A digital signature of \"{0}\" component cannot be verified.")
    	String cannotVerifyComponentSignature(String name);

    	@DefaultString("A digital signature of installer \"{0}\" cannot be verified.")
    	String cannotVerifyInstallerSignature(String name);

    	@DefaultString("File: {0}")
    	String filePrefix(String fileName);

    	@DefaultString("The certificate has expired.")
    	String certificateExpired();

    	@DefaultString("Certification path do not leads to any trusted authority.")
    	String unknownCertificate();

    }

}
