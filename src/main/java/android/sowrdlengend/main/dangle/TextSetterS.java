/*
 * Message listener that stores each received string in AggroManager.nameFieldName.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterS implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.nameFieldName = msg;
    }
}
