// Stand-in for droid4me's TokenKeeper (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Keeps tokens, such as "this data has changed", in the default shared preferences, and tells about them through local broadcasts: each token
 * has its own broadcast action, built from the prefix and the token {@link Object#toString() string}.
 */
public class TokenKeeper<TokenClass>
{

  private final Context context;

  private final String prefix;

  private final SharedPreferences preferences;

  /**
   * @param prefix the prefix of the preference keys and of the broadcast actions
   */
  public TokenKeeper(Context context, String prefix)
  {
    this.context = context.getApplicationContext();
    this.prefix = prefix;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
  }

  /**
   * @return whether the token has been remembered and not discarded since
   */
  public boolean hasToken(TokenClass token)
  {
    return preferences.getBoolean(computeKey(token), false);
  }

  public void rememberToken(TokenClass token)
  {
    preferences.edit().putBoolean(computeKey(token), true).apply();
  }

  @SafeVarargs
  public final void rememberTokens(TokenClass... tokens)
  {
    final SharedPreferences.Editor editor = preferences.edit();
    for (TokenClass token : tokens)
    {
      editor.putBoolean(computeKey(token), true);
    }
    editor.apply();
  }

  public void discardToken(TokenClass token)
  {
    preferences.edit().remove(computeKey(token)).apply();
  }

  /**
   * Sends one local broadcast per token.
   */
  @SafeVarargs
  public final void broadcast(TokenClass... tokens)
  {
    final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    for (TokenClass token : tokens)
    {
      localBroadcastManager.sendBroadcast(new Intent(computeAction(token)));
    }
  }

  public void rememberTokenAndBroadcast(TokenClass token)
  {
    rememberToken(token);
    broadcast(token);
  }

  @SafeVarargs
  public final void rememberTokensAndBroadcast(TokenClass... tokens)
  {
    rememberTokens(tokens);
    broadcast(tokens);
  }

  /**
   * Adds the actions of the tokens to the filter.
   *
   * @return the same filter
   */
  @SafeVarargs
  public final IntentFilter appendTo(IntentFilter intentFilter, TokenClass... tokens)
  {
    for (TokenClass token : tokens)
    {
      intentFilter.addAction(computeAction(token));
    }
    return intentFilter;
  }

  /**
   * @return whether the intent is the broadcast of one of the tokens
   */
  @SafeVarargs
  public final boolean belongsTo(Intent intent, TokenClass... tokens)
  {
    final String action = intent.getAction();
    for (TokenClass token : tokens)
    {
      if (computeAction(token).equals(action) == true)
      {
        return true;
      }
    }
    return false;
  }

  private String computeKey(TokenClass token)
  {
    return prefix + ".token." + token;
  }

  private String computeAction(TokenClass token)
  {
    return prefix + ".action.token." + token;
  }

}
