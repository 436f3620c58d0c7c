/*
 * Carries a soft-keyboard result to a player; when run, it cancels or sends the typed text
 * natively, then reports closing for state 1.
 */
package com.unity3d.player;

final class UnityPlayerSoftInput extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean cancel;
  final String inputString;
  final int state;

  UnityPlayerSoftInput(UnityPlayer player, boolean cancel, String inputString, int state)
  {
    player.super((byte)0);
    this.player = player;
    this.cancel = cancel;
    this.inputString = inputString;
    this.state = state;
  }

  @Override
  public final void a()
  {
    // Cancel takes precedence, so its text is never sent; with no cancel, a null string sends
    // nothing.
    if (this.cancel)
      UnityPlayer.access$5800(this.player);
    else if (this.inputString != null)
      this.player.nativeSetInputString(this.inputString);
    // state 1 means the soft keyboard has been closed
    if (this.state == 1)
      this.player.nativeSoftInputClosed();
  }
}
