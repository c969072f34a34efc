/*
 * A callback that receives one string message through onMessage.
 */
package android.sowrdlengend.main.dangle;

public abstract interface MessageListener
{
  public abstract void onMessage(String paramString);
}
