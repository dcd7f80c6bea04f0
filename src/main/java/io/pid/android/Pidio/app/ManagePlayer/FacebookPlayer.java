/*
 * Player for the Facebook source that adds nothing to BasePlayer.
 */
package io.pid.android.Pidio.app.ManagePlayer;

public class FacebookPlayer extends BasePlayer
{
}
