/*
 * Message listener that stores each received string in AggroManager.tempText1.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterT implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.tempText1 = msg;
    }
}
