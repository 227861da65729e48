/*
 * Posts one status-bar notification per business shop update and carries a tap on it through to an
 * authorized in-app open. post records the event and generation in BusinessNativeState before
 * notifying, and tapped later accepts a tap only if it matches that record, is unexpired and
 * belongs to the current login. The intended sequence is stage on the launching intent, then
 * begin, authorize and dispatch, while clearOlder drops a pending tap that is not newer than a
 * given order. Where both locks are held, NoticeTapOrder.LOCK is always taken before
 * BusinessNativeState.LOCK.
 */
package nl.evsalio.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

final class BusinessNativeNotifications {
    private BusinessNativeNotifications() {}
    /**
     * Every tag used here starts with PREFIX, and cancelAll relies on that to find them.
     */
    static final String CHANNEL="evsalio-business-updates-v1",PREFIX="business:shop:",EXTRA_EVENT="evsalio_business_event",EXTRA_GENERATION="evsalio_business_generation",EXTRA_ID="evsalio_business_id";
    static void channel(Context context){NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager!=null)manager.createNotificationChannel(new NotificationChannel(CHANNEL,NativeLocale.text(context,R.string.business_native_channel),NotificationManager.IMPORTANCE_DEFAULT));}
    /**
     * A channel that has not been created yet counts as enabled, and only a missing
     * NotificationManager or importance NONE counts as disabled.
     */
    static boolean channelEnabled(Context context){NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager==null)return false;NotificationChannel channel=manager.getNotificationChannel(CHANNEL);return channel==null||channel.getImportance()!=NotificationManager.IMPORTANCE_NONE;}
    static void cancel(Context context,String id){NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager!=null)manager.cancel(PREFIX+id,0);}

    /**
     * Matches on the tag prefix, so this cancels every shop notification from this class and
     * nothing else.
     */
    static void cancelAll(Context context){NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager==null)return;for(StatusBarNotification x:manager.getActiveNotifications()){if(x.getTag()!=null&&x.getTag().startsWith(PREFIX))manager.cancel(x.getTag(),x.getId());}}

    static boolean post(Context context,JSONObject item,JSONObject data)throws Exception{
        // Each gate fails quietly with false, so the caller cannot tell a policy mismatch from
        // disabled notifications.
        if(!BusinessNativePolicy.matches(item,data)||data.optJSONObject("event")==null||!BusinessNativeEngine.current(context,item,true)||!NativeEngine.notificationsAllowed(context)||!channelEnabled(context))return false;
        NotificationManager manager=context.getSystemService(NotificationManager.class);if(manager==null)return false;
        JSONObject event=data.getJSONObject("event");String id=item.getString("native_id"),eventId=event.getString("id"),generation=data.getString("generation");
            // current is checked again under the lock because it can change between the unlocked
            // check and here.
            synchronized(BusinessNativeState.LOCK){if(!BusinessNativeEngine.current(context,item,true))return false;BusinessNativeState state=new BusinessNativeState(context);JSONObject stored=state.read();JSONObject entry=stored.getJSONObject("entries").getJSONObject(BusinessNativeEngine.key(item));
            // A repeated event and generation returns true without posting again. The lifetime
            // comes from the server's own clock difference and is applied to the local clock. For
            // example, expires 1000 and server_now 900 give until = now + 100, and a past expiry
            // clamps to now. The record is written before notify so that a tap arriving at once
            // already finds it.
            if(eventId.equals(entry.optString("shown_event"))&&generation.equals(entry.optString("shown_generation")))return true;long now=System.currentTimeMillis()/1000L,until=now+Math.max(0L,event.getLong("expires")-data.getLong("server_now"));entry.put("notification",new JSONObject().put("event",eventId).put("generation",generation).put("until",until));state.write(stored);
            // Looks for an identical notification still on screen by tag and by the event and
            // generation put in its extras, so the same one is not posted twice.
            boolean active=false;for(StatusBarNotification x:manager.getActiveNotifications()){if((PREFIX+id).equals(x.getTag())&&x.getNotification().extras!=null&&eventId.equals(x.getNotification().extras.getString("evsalio.business.event"))&&generation.equals(x.getNotification().extras.getString("evsalio.business.generation")))active=true;}
            // The data URI holds id, generation and event, so PendingIntents for different events
            // are not treated as equal and do not overwrite each other. A test wording is used
            // only for protocol 1 when the test marker's id equals this event.
            if(!active){Intent open=new Intent(context,MainActivity.class).setAction("nl.evsalio.home.BUSINESS_UPDATE").setData(Uri.parse("evsalio-business-update://"+id+"/"+generation+"/"+eventId)).putExtra(EXTRA_ID,id).putExtra(EXTRA_GENERATION,generation).putExtra(EXTRA_EVENT,eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);PendingIntent p=PendingIntent.getActivity(context,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);JSONObject marker=data.optJSONObject("test");boolean test=data.optInt("protocol")==1&&marker!=null&&eventId.equals(marker.optString("id"));
            // setTimeoutAfter takes milliseconds and is kept at 1 or more, so an already expired
            // notice is removed almost at once.
            Notification notification=new Notification.Builder(NativeLocale.context(context),CHANNEL).setSmallIcon(R.drawable.ic_evsalio).setContentTitle("Evsalio Business").setContentText(NativeLocale.text(context,test?R.string.business_native_test_update:R.string.business_native_update)).setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(p).setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(Math.max(1L,(until-System.currentTimeMillis()/1000L)*1000L)).build();notification.extras.putString("evsalio.business.event",eventId);notification.extras.putString("evsalio.business.generation",generation);
            // If posting is refused, false is returned and shown_event is not written, so a later
            // post with the same data tries again.
            try{manager.notify(PREFIX+id,0,notification);}
            catch(SecurityException denied){return false;}}
            // If the item stopped being current while posting, the notification just shown is
            // withdrawn.
            if(!BusinessNativeEngine.current(context,item,true)){cancel(context,id);return false;}
            // State is read again rather than reusing stored, so the write starts from what is on
            // disk now.
            JSONObject shown=state.read();shown.getJSONObject("entries").getJSONObject(BusinessNativeEngine.key(item)).put("shown_event",eventId).put("shown_generation",generation);state.write(shown);return true;}
    }

    /**
     * Returns the first stored entry that matches the tap. It must be live, hold the current login
     * hash and native_id, have the same notification event and generation, and have an until later
     * than now. Ids that are not 32 hex characters, or failClosed, give null at once.
     */
    private static JSONObject tapped(JSONObject stored,String id,String event,String generation){if(!BusinessNativePolicy.hex(id,32)||!BusinessNativePolicy.hex(event,32)||!BusinessNativePolicy.hex(generation,32)||BusinessNativeState.failClosed)return null;JSONObject entries=stored.optJSONObject("entries");if(entries==null)return null;Iterator<String> it=entries.keys();while(it.hasNext()){JSONObject entry=entries.optJSONObject(it.next());JSONObject notice=entry==null?null:entry.optJSONObject("notification");if(BusinessNativePolicy.live(entry,System.currentTimeMillis()/1000L)&&entry.optString("login_hash").equals(BusinessNativeApi.loginHash())&&id.equals(entry.optString("native_id"))&&notice!=null&&event.equals(notice.optString("event"))&&generation.equals(notice.optString("generation"))&&notice.optLong("until")>System.currentTimeMillis()/1000L)return entry;}return null;}
    /**
     * An order number is taken even when the tap does not match. The three extras are always
     * removed, so the same intent cannot be staged again, for example when the activity is
     * recreated.
     */
    static boolean stage(Context context,Intent intent)throws Exception{if(intent==null||!intent.hasExtra(EXTRA_EVENT))return false;BusinessNativeEngine.guardLocal(context);String id=intent.getStringExtra(EXTRA_ID),event=intent.getStringExtra(EXTRA_EVENT),generation=intent.getStringExtra(EXTRA_GENERATION);synchronized(NoticeTapOrder.LOCK){long order=NoticeTapOrder.next(context);synchronized(BusinessNativeState.LOCK){BusinessNativeState state=new BusinessNativeState(context);JSONObject stored=state.read();JSONObject entry=tapped(stored,id,event,generation);if(entry!=null){stored.put("pending_open",new JSONObject().put("native_id",id).put("event",event).put("generation",generation).put("order",order).put("tap_epoch",BusinessNativeTapGuard.ensure(context)));state.write(stored);}intent.removeExtra(EXTRA_ID);intent.removeExtra(EXTRA_EVENT);intent.removeExtra(EXTRA_GENERATION);return entry!=null;}}}

    /**
     * Returns 0 when there is no usable pending tap, including on any exception. Otherwise it
     * returns that tap's order.
     */
    static long pendingOrder(Context context)throws Exception{if(!BusinessNativeEngine.used(context)||BusinessNativeState.failClosed)return 0L;try{synchronized(BusinessNativeState.LOCK){JSONObject stored=new BusinessNativeState(context).read(),pending=stored.optJSONObject("pending_open");return BusinessNativeTapGuard.matches(context,pending)&&tapped(stored,pending.optString("native_id"),pending.optString("event"),pending.optString("generation"))!=null?pending.optLong("order"):0L;}}catch(Exception x){return 0L;}}
    /**
     * Refuses (false) when the pending tap is newer than order, so a later tap survives. sealed
     * records whether the tap guard was rotated, and it becomes the result when state cannot be
     * read or written.
     */
    static boolean clearOlder(Context context,long order)throws Exception{synchronized(NoticeTapOrder.LOCK){if(!BusinessNativeEngine.used(context))return true;if(pendingOrder(context)>order)return false;boolean sealed=false;try{BusinessNativeTapGuard.rotate(context);sealed=true;}catch(Exception x){}if(BusinessNativeState.failClosed)return sealed;try{synchronized(BusinessNativeState.LOCK){BusinessNativeState state=new BusinessNativeState(context);JSONObject stored=state.read();JSONObject pending=stored.optJSONObject("pending_open");if(pending!=null){stored.remove("pending_open");state.write(stored);return true;}}}catch(Exception x){return sealed;}return true;}}


    /**
     * Snapshot of the matched entry and the pending_open record taken in begin.
     */
    static final class Open{final JSONObject item,pending;Open(JSONObject item,JSONObject pending){this.item=item;this.pending=pending;}}
    /**
     * The copies through toString separate the snapshot from later state writes. Null means there
     * is no valid pending tap, another handler has claimed its order, or ready was false.
     */
    static Open begin(Context context,BooleanSupplier ready)throws Exception{if(!ready.getAsBoolean()||!BusinessNativeEngine.used(context))return null;BusinessNativeEngine.guardLocal(context);synchronized(NoticeTapOrder.LOCK){long order=pendingOrder(context);if(order==0L||!NoticeTapOrder.claim(context,"business",order))return null;synchronized(BusinessNativeState.LOCK){JSONObject stored=new BusinessNativeState(context).read(),pending=stored.optJSONObject("pending_open");if(!BusinessNativeTapGuard.matches(context,pending))return null;JSONObject item=tapped(stored,pending.optString("native_id"),pending.optString("event"),pending.optString("generation"));return item==null?null:new Open(new JSONObject(item.toString()),new JSONObject(pending.toString()));}}}

    /**
     * Valid only while pending_open still has the same order, id, generation and event, passes the
     * tap guard, and still maps to a live entry.
     */
    static boolean current(Context context,Open open){if(open==null||!BusinessNativeEngine.current(context,open.item,true))return false;try{synchronized(BusinessNativeState.LOCK){JSONObject stored=new BusinessNativeState(context).read(),pending=stored.optJSONObject("pending_open");return BusinessNativeTapGuard.matches(context,pending)&&pending.optLong("order")==open.pending.optLong("order")&&pending.optString("native_id").equals(open.pending.optString("native_id"))&&pending.optString("generation").equals(open.pending.optString("generation"))&&pending.optString("event").equals(open.pending.optString("event"))&&tapped(stored,pending.optString("native_id"),pending.optString("event"),pending.optString("generation"))!=null;}}catch(Exception e){return false;}}
    /**
     * The same allowed check is handed to BusinessNativeApi and tested again after the call. A URL
     * is returned only if the server enabled the open and the URL passes openUrl for the item's
     * business. Errors are reported through failure and then rethrown.
     */
    static String authorize(Context context,Open open,BooleanSupplier session)throws Exception{BooleanSupplier allowed=()->session.getAsBoolean()&&current(context,open);try{if(!allowed.getAsBoolean())return null;BusinessNativeApi api=new BusinessNativeApi(allowed,open.item.getString("login_hash"),open.item.getString("actor"));JSONObject data=api.call("native_open",open.item,new JSONObject().put("generation",open.pending.getString("generation")).put("event",open.pending.getString("event")));if(allowed.getAsBoolean()&&BusinessNativeEngine.apply(context,open.item,data,false)&&data.optBoolean("enabled"))return BusinessNativePolicy.openUrl(data.optString("open_url"),open.item.getString("business"))?data.getString("open_url"):null;return null;}catch(Exception e){BusinessNativeEngine.failure(context,open.item,e);throw e;}}
    /**
     * Every check is repeated under both locks just before navigating. pending_open is removed
     * only when navigate accepts the URL, so a rejected navigation leaves the tap pending.
     */
    static boolean dispatch(Context context,Open open,String url,BooleanSupplier verified,Predicate<String> navigate)throws Exception{if(url==null||!BusinessNativePolicy.openUrl(url,open.item.optString("business")))return false;synchronized(NoticeTapOrder.LOCK){if(!verified.getAsBoolean()||!current(context,open)||!NoticeTapOrder.claim(context,"business",open.pending.getLong("order")))return false;synchronized(BusinessNativeState.LOCK){if(!verified.getAsBoolean()||!current(context,open))return false;if(!navigate.test(url))return false;BusinessNativeState state=new BusinessNativeState(context);JSONObject stored=state.read();stored.remove("pending_open");state.write(stored);return true;}}}
}
