/*
 * Feeds a camera preview item through RxJava Observables, one per property, without Android
 * lifecycle support. Each Observable.create stores the emitter of its latest subscriber in a
 * field, and each setter pushes its value to that emitter if one exists, so nothing is replayed to
 * later subscribers. setDeviceData and setDeviceStatus translate device JSON into these setters. A
 * one-thread scheduler runs refreshSnapshot at once and then every minute, emitting a cached
 * thumbnail and downloading a fresh one when the cache is stale; destroy stops it.
 */
package tw.com.galmevel.view.viewmodel;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.PersistentCache;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.util.Const;

public class CameraPreviewViewModel {

    /**
     * With a single thread, the periodic refresh and refreshDeviceSnapshot runs execute one after
     * another, off the main thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public JSONObject deviceData;

    /**
     * Each emitter is null until its Observable is subscribed, and every new subscription replaces
     * it.
     */
    public ObservableEmitter<String> cameraNameEmitter;
    public ObservableEmitter<Boolean> cameraOnlineEmitter;
    public ObservableEmitter<Boolean> hasCREmitter;
    public ObservableEmitter<Integer> asOfTimeEmitter;
    public ObservableEmitter<Pair<Bitmap, Integer>> snapshotEmitter;
    public ObservableEmitter<Boolean> playingEmitter;
    public ObservableEmitter<Boolean> activeEmitter;
    public ObservableEmitter<Boolean> shareEmitter;
    public ObservableEmitter<String> ownerNameEmitter;

    public boolean online;
    public boolean hasCR;
    public int asOfTime;
    public boolean playing;
    public boolean active;
    public boolean share;

    public Observable<String> cameraNameData;
    public Observable<Boolean> cameraOnlineData;
    public Observable<Boolean> hasCRData;
    public Observable<Integer> asOfTimeData;
    public Observable<Pair<Bitmap, Integer>> deviceSnapshotData;
    public Observable<Boolean> playingData;
    public Observable<Boolean> activeData;
    public Observable<Boolean> shareData;
    public Observable<String> ownerNameData;

    /**
     * The setter calls here run before any subscription, so they only set fields. The name and
     * owner setters do nothing, and setDeviceSnapshot returns early because deviceData is not set.
     * Exceptions from scheduling the refresh are printed, not thrown.
     */
    public CameraPreviewViewModel(){
        cameraNameData = Observable.create(this::bindCameraName );
        cameraOnlineData = Observable.create(this::bindCameraOnline );
        hasCRData = Observable.create(this::bindHasCR );
        asOfTimeData = Observable.create(this::bindAsOfTime );
        deviceSnapshotData = Observable.create(this::bindDeviceSnapshot );
        playingData = Observable.create(this::bindPlaying);
        activeData = Observable.create(this::bindActive);
        shareData = Observable.create(this::bindShare);
        ownerNameData = Observable.create(this::bindOwnerName);

        setCameraName("");

        setOwnerName("");

        setHasCR(false);
        setCameraOnline(false);
        setAsOfTime(0);
        setDeviceSnapshot(null, 0);
        setPlaying(false);
        setActive(false);
        setShare(false);

        try {
            scheduler.scheduleAtFixedRate(
                    this::refreshSnapshot,
                    0,
                    1,
                    TimeUnit.MINUTES
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per subscription, so only the most recent subscriber keeps receiving names; the
     * other bind methods work the same way.
     */
    private void bindCameraName(ObservableEmitter<String> emitter){
        cameraNameEmitter = emitter;
    }

    private void bindCameraOnline(ObservableEmitter<Boolean> emitter){
        cameraOnlineEmitter = emitter;
    }

    private void bindHasCR(ObservableEmitter<Boolean> emitter){
        hasCREmitter = emitter;
    }

    private void bindAsOfTime(ObservableEmitter<Integer> emitter){
        asOfTimeEmitter = emitter;
    }

    private void bindDeviceSnapshot(ObservableEmitter<Pair<Bitmap, Integer>> emitter){
        snapshotEmitter = emitter;
    }

    private void bindPlaying(ObservableEmitter<Boolean> emitter){
        playingEmitter = emitter;
    }

    private void bindActive(ObservableEmitter<Boolean> emitter){
        activeEmitter = emitter;
    }

    private void bindShare(ObservableEmitter<Boolean> emitter){
        shareEmitter = emitter;
    }

    private void bindOwnerName(ObservableEmitter<String> emitter){ownerNameEmitter = emitter;}

    /**
     * Stops future periodic and on-demand refreshes. refreshDeviceSnapshot calls made after this
     * are rejected, and the exception is printed.
     */
    public void destroy(){
        scheduler.shutdown();
    }

    public Observable<Integer> getAsOfTime()
    {
        return asOfTimeData;
    }

    public Observable<String> getCameraNameData(){
        return cameraNameData;
    }

    public Observable<Boolean> getCameraOnline()
    {
        return cameraOnlineData;
    }

    public JSONObject getDeviceData(){return deviceData;}

    public Observable<Pair<Bitmap, Integer>> getDeviceSnapshot()
    {
        return deviceSnapshotData;
    }

    public boolean getHasCR(){
        return hasCR;
    }

    public Observable<Boolean> getIsActive(){return activeData;}

    public Observable<Boolean> getIsPlaying(){return playingData;}

    public Observable<Boolean> getIsShare(){return shareData;}

    public Observable<String> getOwnerName(){return ownerNameData;}

    public Observable<Boolean> hasCR( ){
        return hasCRData;
    }

    public boolean isActice(){return active;}

    public boolean isOnline()
    {
        return online;
    }

    public boolean isPlaying(){return playing;}

    public boolean isShare(){return share;}

    /**
     * Queues an immediate refreshSnapshot on the scheduler thread, behind any run already in
     * progress.
     */
    public void refreshDeviceSnapshot()
    {
        try {
            scheduler.schedule(() ->
            {this.refreshSnapshot();}, 0, TimeUnit.SECONDS);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setActive(boolean value) {
        active = value;

        if(activeEmitter != null)
            activeEmitter.onNext(value);

    }

    public void setAsOfTime(int time)
    {
        asOfTime = time;

        if(asOfTimeEmitter != null)
            asOfTimeEmitter.onNext(time);
    }

    /**
     * Only pushes the name; unlike most setters, it keeps no field.
     */
    public void setCameraName( String name){
        if(cameraNameEmitter != null)
            cameraNameEmitter.onNext(name);
    }

    public void setCameraOnline(boolean online)
    {
        this.online = online;

        if(cameraOnlineEmitter != null)
            cameraOnlineEmitter.onNext(online);
    }

    /**
     * Keeps the JSON for refreshSnapshot and derives the flags from it: online and active when
     * their values are "1", and shared when "type" is anything but "own".
     */
    public void setDeviceData(JSONObject deviceData) {

        this.deviceData = deviceData;

        setCameraName(deviceData.optString( "name"));
        setCameraOnline( deviceData.optString("online").equals("1"));
        setActive(deviceData.optString("active").equals("1"));
        setShare(!deviceData.optString("type").equals("own"));
        setOwnerName(deviceData.optString("owner_name_v2"));

    }

    public void setDeviceInfo(JSONObject info)
    {

    }

    /**
     * Ignored before setDeviceData has been called, and for timestamp 0.
     */
    public void setDeviceSnapshot(Bitmap bitmap, int timestamp){
        if(deviceData == null)
            return;

        if(timestamp == 0)
            return;

        Timber.d("bitmap is null %s", deviceData.optString("id"));

        if(snapshotEmitter != null)
            snapshotEmitter.onNext(new Pair<>(bitmap, timestamp));
    }

    /**
     * Either CR flag set to "1" counts as having CR; a missing "cameraStatusCode" is read as
     * "offline".
     */
    public void setDeviceStatus(JSONObject deviceStatus)
    {
        boolean hasCR = deviceStatus.optString("has_cr").equals("1");
        boolean hasCRPro = deviceStatus.optString("has_cr_pro").equals("1");
        setHasCR(hasCR || hasCRPro);

        String cameraOnline = deviceStatus.optString("cameraStatusCode", "offline");
        setCameraOnline(cameraOnline.equals("online"));
    }

    public void setHasCR(boolean value) {
        hasCR = value;

        if(hasCREmitter != null)
            hasCREmitter.onNext(value);
    }

    public void setOwnerName(String name){
        if(ownerNameEmitter != null)
            ownerNameEmitter.onNext(name);
    }

    public void setPlaying(boolean value)
    {
        playing = value;

        if(playingEmitter != null)
            playingEmitter.onNext(value);
    }

    public void setShare(boolean value) {
        share = value;

        if(shareEmitter != null)
            shareEmitter.onNext(value);
    }

    /**
     * Synchronized so that an outside call cannot overlap a scheduler run. Does nothing until a
     * snapshot subscriber exists, or when the device is not a camera. Otherwise it emits any
     * cached bitmap with its time and then refreshes from the server if the cache is stale.
     * deviceData must be set by the time a snapshot subscriber exists.
     */
    public final synchronized void refreshSnapshot(){
        if(snapshotEmitter == null)
            return;

        String device_id = deviceData.optString("id");

        if (!deviceData.optString("device_type").equals("camera"))
            return;

        String cacheKey = Const.getSnapshotCacheKey(device_id);
        // check if the cache already has a snapshot
        Pair snapshotCache = PersistentCache.getCache(cacheKey);
        Timber.d("refresh device snapshot: %s", device_id);
        // Stays 0 when nothing is cached, which makes the staleness check below always true.
        int cached_time = 0;
        boolean cache_exist = false;
        if ( snapshotCache != null
                && snapshotCache.first != null
                && snapshotCache.first instanceof Bitmap) {
            cached_time = (Integer) snapshotCache.second;
            cache_exist = true;

            Timber.d("device snapshot has cache: %s %s %d", device_id, cache_exist ? "1" : "0", cached_time);
            snapshotEmitter.onNext(new Pair<>((Bitmap) snapshotCache.first, cached_time));
        }

        // reload the snapshot from server when the cached image is older than 2 mins


        if(cached_time < (Utility.GetCurrentTimestamp() - 60*2)) {
            // Reached when the cached time is more than 120 seconds old: with a current timestamp
            // of 1000, a cached time of 870 reloads and 900 does not. When a cached image was just
            // emitted, a random wait of 0 to 9 ms comes first.
            try {
                if (cache_exist) // random wait if loading cached image
                    Thread.sleep(new Random().nextInt(10));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {

                // Because this runs in finally, the download still happens if the wait is
                // interrupted.
                String thumbnail_url = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/thumbnail");
                Timber.d("download snapshot from API: %s %s", device_id, thumbnail_url);

                try {
                    // Picasso's get() loads synchronously, which is allowed here because this runs
                    // on the scheduler thread, not the main thread.
                    Bitmap b = Picasso.get().load(thumbnail_url).get();
                    // The value returned by putCache is emitted as the snapshot's time.
                    int current_timestamp =  (int) PersistentCache.putCache(cacheKey, b);

                    // Subscribers receive this on the scheduler thread unless they observe on
                    // another thread.
                    snapshotEmitter.onNext(new Pair<>(b, current_timestamp));
                    Timber.d("snapshot downloaded %s", device_id);
                } catch (IOException e) {
                    // A failed download is only printed, so the cached image, if one was emitted,
                    // remains the latest value.
                    e.printStackTrace();
                }
            }
        }
    }
}
