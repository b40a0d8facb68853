/*
 * A lazily created singleton that reads the first Google account on the device and gets a Google
 * auth token for it. getGCMIds calls getAccount, so it has the same permission check and returns
 * null when there is no account.
 */
package com.evnerel.dieselist.services;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

public final class AccountsServices {

	/**
	 * volatile lets the double-checked locking in getInstance hand a fully built instance to other
	 * threads.
	 */
	private static volatile AccountsServices instance = null;

	private AccountsServices() {
	}

	public static AccountsServices getInstance() {
		if (instance == null) {
			synchronized (AccountsServices.class) {
				if (instance == null) {
					instance = new AccountsServices();
				}
			}
		}
		return instance;
	}

	public final String getAccount(Context context) {
		// If GET_ACCOUNTS is not granted, this throws IllegalStateException instead of returning
		// null.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException();
		}
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length == 0) {
			return null;
		}
		// When several Google accounts exist, only the first one in the returned array is used.
		return accounts[0].name;
	}

	public final String getGCMIds(Context context) throws IOException, GoogleAuthException {
		String account = getAccount(context);
		// No Google account signed in gives null, as getAccount does.
		if (account == null) {
			return null;
		}
		// IOException and GoogleAuthException from the token request are passed on to the caller.
		return GoogleAuthUtil.getToken(context,
				account,
				"audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
	}
}
