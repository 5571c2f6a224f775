/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMActivationRecord;
import com.calvirio.lecture.peldevo.reader.jni.RMDRMProcessorClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The native side of RMDRMProcessorClient, the DRM client. Activating with a user name and
 * password records the account in the activation file (the vendor's sign-in can't be had, so any
 * non-empty credentials are taken); deactivating removes it. Fulfilling an ACSM and joining
 * accounts are licence checks and are always refused. Each call reports its errors and ends in
 * its Finished callback.
 */
@Implements(value = RMDRMProcessorClient.class, isInAndroidSdk = false)
public class ShadowRMDRMProcessorClient {

	static final String AUTH_FAILED = "E_AUTH_FAILED";
	static final String NOT_INITIALIZED = "E_ADEPT_NOT_INITIALIZED";
	static final String IO_ERROR = "E_ADEPT_IO";
	static final String NOT_ACTIVATED = "E_ACT_NOT_ACTIVATED";

	@Implementation
	public void activateDevice(String username, String password, String authProvider, Object DRMProcessClient) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		File file = ShadowRMSDK_JNI.activationFile();
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			client.receiveErrorFromJNI(AUTH_FAILED);
		} else if (file == null) {
			client.receiveErrorFromJNI(NOT_INITIALIZED);
		} else {
			try {
				List<ActivationStore.Account> accounts = ActivationStore.read(file);
				boolean known = false;
				for (ActivationStore.Account account : accounts) {
					known |= same(username, account.username) && same(authProvider, account.authProvider);
				}
				if (!known) {
					accounts.add(new ActivationStore.Account("urn:uuid:" + UUID.randomUUID(), username, authProvider));
					ActivationStore.write(file, accounts);
				}
			} catch (IOException e) {
				client.receiveErrorFromJNI(IO_ERROR + " " + e.getMessage());
			}
		}
		client.activationFinished();
	}

	@Implementation
	public void activateJoinedAccounts(Object DRMProcessClient) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		client.receiveErrorFromJNI(ReaderDocument.NO_LICENCE + " joined accounts");
		client.activationFinished();
	}

	@Implementation
	public void deactivateDevice(String account, String authProvider, String password, Object DRMProcessClient) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		File file = ShadowRMSDK_JNI.activationFile();
		if (file == null) {
			client.receiveErrorFromJNI(NOT_INITIALIZED);
		} else {
			try {
				List<ActivationStore.Account> accounts = ActivationStore.read(file);
				boolean removed = false;
				for (Iterator<ActivationStore.Account> i = accounts.iterator(); i.hasNext();) {
					ActivationStore.Account record = i.next();
					if (same(account, record.username) && same(authProvider, record.authProvider)) {
						i.remove();
						removed = true;
					}
				}
				if (removed) {
					ActivationStore.write(file, accounts);
				} else {
					client.receiveErrorFromJNI(NOT_ACTIVATED + " " + account);
				}
			} catch (IOException e) {
				client.receiveErrorFromJNI(IO_ERROR + " " + e.getMessage());
			}
		}
		client.deactivationFinished();
	}

	@Implementation
	public void destroyDeviceActivations(Object DRMProcessClient) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		File file = ShadowRMSDK_JNI.activationFile();
		if (file == null) {
			client.receiveErrorFromJNI(NOT_INITIALIZED);
		} else if (file.exists() && !file.delete()) {
			client.receiveErrorFromJNI(IO_ERROR + " " + file.getPath());
		}
		client.activationDestructionFinished();
	}

	@Implementation
	public RMActivationRecord[] getListOfActivations() {
		File file = ShadowRMSDK_JNI.activationFile();
		if (file == null) {
			return null;
		}
		try {
			List<ActivationStore.Account> accounts = ActivationStore.read(file);
			RMActivationRecord[] records = new RMActivationRecord[accounts.size()];
			for (int i = 0; i < records.length; i++) {
				ActivationStore.Account account = accounts.get(i);
				records[i] = new RMActivationRecord(account.userID, account.username, account.authProvider, true);
			}
			return records;
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	public String[] getListOfActivatedUsers() {
		RMActivationRecord[] records = getListOfActivations();
		if (records == null) {
			return null;
		}
		String[] users = new String[records.length];
		for (int i = 0; i < users.length; i++) {
			users[i] = records[i].getUsername();
		}
		return users;
	}

	/**
	 * A licence check: always refused.
	 */
	@Implementation
	public void fulfillBook(String acsmFilePath, Object DRMProcessClient, String username) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		client.receiveErrorFromJNI(ReaderDocument.NO_LICENCE + " " + acsmFilePath);
		client.fulfillmentFinished();
	}

	/**
	 * A licence check: always refused.
	 */
	@Implementation
	public void joinAccounts(String userID, String operatorURL, String deviceName, Object DRMProcessClient) {
		RMDRMProcessorClient client = (RMDRMProcessorClient) DRMProcessClient;
		client.receiveErrorFromJNI(ReaderDocument.NO_LICENCE + " " + userID);
		client.joinAccountsFinished();
	}

	/**
	 * The activation file keeps a missing provider as "".
	 */
	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
