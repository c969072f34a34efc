package android.sowrdlengend.main.dangle;

import battle.BattleView;

/**
 * Each message overwrites BattleView.cdkeyInput, so the last one received wins.
 */
public final class StringSetterEf implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        BattleView.cdkeyInput = msg;
    }
}
