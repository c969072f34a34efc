/*
 * Models an SMS payment for an item as a small state machine. startOrder builds a priced order
 * with its confirmation text and queues it. onKeyEvent moves the order through the confirm,
 * preparing, sending and result states, and draw renders the panel for the current state. The hero
 * receives the item only when a successful result is dismissed, and both exit paths clear the
 * static current order.
 */
package engine;

import game.data.ItemDef;

import android.sowrdlengend.main.dangle.BattleUnit;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.TextLayout;

import app.table.GameConfig;

public final class SmsOrder {
	public static int timeoutMs=20000;
	public static long sendDeadline=0;
	

	public static SmsOrder current=null;
	public static ObjectList orders=new ObjectList();
	public static String sendAction="SMS_SEND_ACTIOIN";
	public static String deliveredAction="SMS_DELIVERED_ACTION";
	public static SmsSendReceiver receiver=new SmsSendReceiver(null);
	public static void init()
	{
	}
	/**
	 * The fee is the item's value and each message costs 2, so the prompt asks for (totalFee -
	 * sentCount) / feePerSms messages. An item worth 6 needs 3, and integer division makes a value
	 * of 5 ask for 2.
	 */
	public static void startOrder(ItemDef item)
	{
		SmsOrder order = new SmsOrder();
		order.source=item;
		order.phone="13900000000";
		order.text="msg:"+(int)item.id;
		order.sentCount=0;
		order.feePerSms=2;
		order.totalFee=item.value;
		order.msgId = item.id;
		order.failCount=0;
		StringBuffer buf=GeneralUtils.obtainStringBuffer();
		buf.append("一共需要:");
		buf.append(order.totalFee);
		buf.append("元");
		buf.append(",还需发送");
		buf.append((order.totalFee-order.sentCount)/order.feePerSms);
		buf.append("条短信,");
		buf.append(order.feePerSms);
		buf.append("元/条(不含通信费)是否发送");
		String sms_conf = buf.toString();
		buf.setLength(0);
		order.view=new TextLayout();
		// The prompt is laid out inside the map area with a 3 pixel margin on every side.
		order.view.layout(sms_conf,3,3,GameConfig.mapX-6,GameConfig.mapY-6);
		// The order is only queued here; current is not set.
		orders.add(order);
	}

	public static SmsOrder findById(int msgId)
	{
		for(int i=0;i<orders.size;i++)
		{
			SmsOrder order=(SmsOrder)orders.items[i];
			if(order.msgId==msgId)
			{
				return order;
			}
		}
		return null;
	}
	/**
	 * Matches by reference identity and returns the first queued order built for that exact source
	 * object.
	 */
	public static SmsOrder findBySource(Object source)
	{
		for(int i=0;i<orders.size;i++)
		{
			SmsOrder order=(SmsOrder)orders.items[i];
			if(order.source==source)
			{
				return order;
			}
		}
		return null;
	}

	
	// 1: confirm, 2: preparing, 3: sending, 4: result shown
	public byte state=1;
	// 1: success, 2: failure, 3: timeout
	public byte sendResult=0;
	
	public int totalFee=2;
	public int feePerSms=2;
	public int sentCount=0;
	public int failCount=0;
	
	public Object source=null;
	public int msgId;
	public String phone;
	public String text;
	public TextLayout view;

	
	public final void onKeyEvent(int key)
	{
		// Keys 15 and 20 both confirm, and 21 cancels or dismisses.
		boolean selectPressed=(key==15)||(key==20);
		boolean cancelPressed=(key==21);
		
		switch(state)
		{
		case 1:
			if(selectPressed==true)
			{
				state=2;
			}
			else if(cancelPressed==true)
			{
				DangleScreen.getScreen(32).phase=0;
				state=1;
				current=null;
			}
			break;
		// Any key while preparing jumps straight to the result screen, marked as success.
		case 2: 
			state=4;
			sendResult=1;
			break;
		case 3:
			// The timeout is checked only when a key arrives, against the static sendDeadline.
			if(System.currentTimeMillis()>=sendDeadline)
			{
				state=4;
				sendResult=3;
			}
			break;
		case 4:
			if(cancelPressed==true)
			{
				if(sendResult==1)
				{
					// The purchase is granted only after the success screen is dismissed. The
					// result screen ignores every key except 21.
					BattleUnit.hero.purchaseItem((ItemDef)source,2);
				}
				DangleScreen.getScreen(32).phase=0;
				state=1;
				current=null;
			}
			break;
		}
		// Runs after every key, whatever the state.
		GameConfig.dataCache.setMode(KeyHandler.MODE_BC);
	}
	
	public final void draw(CanvasHolder g)
	{
		// Each frame first covers the whole viewport in black, then draws the state's panel on
		// top.
		Painter.fillRgb(g,0,0,0);
		Painter.fillRectStyled(g,0,0,GameConfig.viewport.width,GameConfig.viewport.height);
		switch(state)
		{
		case 1:
			{
				Painter.fillRgb(g, 255, 255, 255);
				int style=0;
				Rect2 inner=DangleScreen.drawPanel(g,0, 0, 0, GameConfig.mapX, GameConfig.mapY,6,null,null,style);
				Painter.fillRgb(g, 255, 255, 255);
				view.draw(g, 0,inner.left,inner.top,inner.width,inner.height,inner.left,inner.top);
			}
			break;
		case 2: 
			{
				Painter.fillRgb(g, 255, 255, 255);
				
				StringBuffer buf=GeneralUtils.obtainStringBuffer();
				buf.append("准备...");
				Painter.fillRgb(g, 255, 255, 255);
				DangleScreen.drawPanel(g,0, 0, 0, GameConfig.mapX, GameConfig.mapY,4,buf,null,0);
				buf.setLength(0);
			}
			break;
		case 3:
			{
				// The dot count in the sending text is picked at random each frame, which animates
				// the message.
				int num=GeneralUtils.randomInRange(1, 3);
				StringBuffer buf=GeneralUtils.obtainStringBuffer();
				if(num==3)
				{
					buf.append("发送中...");
				}
				if(num==2)
				{
					buf.append("发送中..");
				}
				if(num==1)
				{
					buf.append("发送中.");
				}
				Painter.fillRgb(g, 255, 255, 255);
				DangleScreen.drawPanel(g,0, 0, 0, GameConfig.mapX, GameConfig.mapY,4,buf,null,0);
				buf.setLength(0);
			}
			break;
		case 4:
			{
				StringBuffer buf=GeneralUtils.obtainStringBuffer();
				switch(sendResult)
				{
				case 1:
					buf.append("发送成功");
					break;
				case 2:
					buf.append("发送失败");
					break;
				case 3:
					buf.append("发送超时");
					break;
				}
				Painter.fillRgb(g, 255, 255, 255);
				DangleScreen.drawPanel(g,0, 0, 0, GameConfig.mapX, GameConfig.mapY,4,buf,null,0);
				buf.setLength(0);
			}
			break;
		}
	}
	
	
}
