/*
 * Message listener that stores each received string in AggroManager.tempText2.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterU implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.tempText2 = msg;
    }
}
