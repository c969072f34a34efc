/*
 * Message listener that also stores each received string in AggroManager.nameFieldName.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterS2 implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.nameFieldName = msg;
    }
}
