/*
 * Serves a fixed upcoming-schedule payload, kept as a JSON string, through the UpcomingDataSource
 * interface, so callers receive it as RxJava observables. Each subscription parses the string into
 * a new JSONObject, so edits made while answering one request never reach another. getDataByLength
 * hands back the first entries of the data array, cutting it through sliceArray and then
 * copyRange. getUpcomingInfoByTime keeps only the entries whose start_time falls in a window that
 * is open at the start and closed at the end, and rewrites the last and next_start fields so the
 * caller can request the following window. When parsing succeeds, each observable calls onNext
 * once per subscription.
 */
package tw.com.galmevel.view.storage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds no instance state; the only data is the static mockJson string. Every instance therefore
 * gives the same results, and an instance is needed only as the receiver for copyRange, which
 * sliceArray reaches through its ds argument.
 */
public class MockUpcomingDataSource implements UpcomingDataSource {

    /**
     * A top-level object with the paging fields stop, next_url, last and next_start, plus a data
     * array of passcode entries. Each entry carries start_time and end_time as quoted epoch-second
     * strings and a nested data object. Keys and most values use single quotes, which org.json's
     * tokenizer accepts, so the literal parses without escaped double quotes. Entries are listed
     * in ascending start_time order, and getUpcomingInfoByTime depends on that when it takes
     * next_start from the first later entry. The field is public, static and not final, so
     * assigning a new string changes what both observables parse on their next subscription.
     */
    public static String mockJson = "{'stop':false,'next_url':\"\", 'last': false, 'next_start': 0, 'data':[" +
            "{'start_time':'1578268800','end_time':'1578269100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578277800','end_time':'1578279600','type':'passcode','device_name':'Door Lock','data':{'alias':'我想下班','recurring':'1578070811-1578416411:37800-39600:12345','code':'49248049','endless':'false','id':'a02ecc','status':'not_yet','timestamp':1578045281}}," +
            "{'start_time':'1578355200','end_time':'1578355500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578364200','end_time':'1578366000','type':'passcode','device_name':'Door Lock','data':{'alias':'我想下班','recurring':'1578070811-1578416411:37800-39600:12345','code':'49248049','endless':'false','id':'a02ecc','status':'not_yet','timestamp':1578045281}}," +
            "{'start_time':'1578441600','end_time':'1578441900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578528000','end_time':'1578528300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578614400','end_time':'1578614700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578873600','end_time':'1578873900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1578960000','end_time':'1578960300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579046400','end_time':'1579046700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579132800','end_time':'1579133100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579219200','end_time':'1579219500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579478400','end_time':'1579478700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579564800','end_time':'1579565100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579651200','end_time':'1579651500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579737600','end_time':'1579737900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1579824000','end_time':'1579824300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580083200','end_time':'1580083500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580169600','end_time':'1580169900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580256000','end_time':'1580256300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580342400','end_time':'1580342700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580428800','end_time':'1580429100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580688000','end_time':'1580688300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580721516','end_time':'1580811516','type':'passcode','device_name':'Door Lock','data':{'alias':'這時候應該在滑雪','schedule':'1580721516-1580811516','code':'37951819','id':'1e11f5','timestamp':1578042634,'status':'not_yet'}}," +
            "{'start_time':'1580774400','end_time':'1580774700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580860800','end_time':'1580861100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1580947200','end_time':'1580947500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581033600','end_time':'1581033900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581292800','end_time':'1581293100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581379200','end_time':'1581379500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581465600','end_time':'1581465900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581552000','end_time':'1581552300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581638400','end_time':'1581638700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581897600','end_time':'1581897900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1581984000','end_time':'1581984300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582070400','end_time':'1582070700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582156800','end_time':'1582157100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582243200','end_time':'1582243500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582502400','end_time':'1582502700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582588800','end_time':'1582589100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582675200','end_time':'1582675500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582761600','end_time':'1582761900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1582848000','end_time':'1582848300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583107200','end_time':'1583107500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583193600','end_time':'1583193900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583280000','end_time':'1583280300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583366400','end_time':'1583366700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583452800','end_time':'1583453100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583712000','end_time':'1583712300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583798400','end_time':'1583798700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583884800','end_time':'1583885100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1583971200','end_time':'1583971500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584057600','end_time':'1584057900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584316800','end_time':'1584317100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584403200','end_time':'1584403500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584489600','end_time':'1584489900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584576000','end_time':'1584576300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584662400','end_time':'1584662700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1584921600','end_time':'1584921900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585008000','end_time':'1585008300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585094400','end_time':'1585094700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585180800','end_time':'1585181100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585267200','end_time':'1585267500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585526400','end_time':'1585526700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585612800','end_time':'1585613100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585699200','end_time':'1585699500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585785600','end_time':'1585785900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1585872000','end_time':'1585872300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586131200','end_time':'1586131500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586217600','end_time':'1586217900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586304000','end_time':'1586304300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586390400','end_time':'1586390700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586476800','end_time':'1586477100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586736000','end_time':'1586736300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586822400','end_time':'1586822700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586908800','end_time':'1586909100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1586995200','end_time':'1586995500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587081600','end_time':'1587081900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587340800','end_time':'1587341100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587427200','end_time':'1587427500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587513600','end_time':'1587513900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587600000','end_time':'1587600300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587686400','end_time':'1587686700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1587945600','end_time':'1587945900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588032000','end_time':'1588032300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588118400','end_time':'1588118700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588204800','end_time':'1588205100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588291200','end_time':'1588291500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588550400','end_time':'1588550700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588636800','end_time':'1588637100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588723200','end_time':'1588723500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588809600','end_time':'1588809900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1588896000','end_time':'1588896300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589155200','end_time':'1589155500','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589241600','end_time':'1589241900','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589328000','end_time':'1589328300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589414400','end_time':'1589414700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589500800','end_time':'1589501100','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589760000','end_time':'1589760300','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}," +
            "{'start_time':'1589846400','end_time':'1589846700','type':'passcode','device_name':'Door Lock','data':{'endless':'true','code':'71954520','alias':'下午想吃點心','recurring':'1578043246-7226582400:28800-29100:12345','id':'ef4453','status':'not_yet','timestamp':1578042693}}]}";

    /**
     * Emits at most length entries from the head of the data array, in their stored order. The
     * array comes either from a fresh copy made by copyRange or, when the request covers
     * everything, from the parsed array itself.
     */
    @Override
    public Observable<JSONArray> getDataByLength(long length, boolean isUpdate) {
        // Observable.create defers the work. Nothing is parsed until something subscribes, and
        // each subscriber triggers its own parse and its own emission, so repeated subscriptions
        // each rebuild the array from mockJson.
        return Observable.create(new ObservableOnSubscribe<JSONArray>() {
            // Runs once for each subscriber, on whatever thread the subscription happens on,
            // because no scheduler is applied here.
            @Override
            public void subscribe(ObservableEmitter<JSONArray> emitter) throws Exception {
                // Declared before the try so the parsed object stays in scope after the catch
                // block, where the data array is read from it.
                JSONObject current_json = null;
                try {
                    // Reads the payload through getMockJson instead of the field directly, the
                    // same way getUpcomingInfoByTime does, so both observables always parse the
                    // same current string.
                    current_json = new JSONObject(getMockJson());
                } catch (JSONException e) {
                    // A parse failure is reported only by printing the stack trace. Nothing is
                    // passed to emitter.onError from this catch block.
                    e.printStackTrace();
                }
                // optJSONArray looks up the array stored under the key data without throwing when
                // the key is missing or holds another type.
                JSONArray info = current_json.optJSONArray("data");
                // Logs the full stored count at debug level through Timber, before any trimming,
                // so the log shows how much was available rather than how much is emitted.
                Timber.d("mock length %d", info.length());
                // Compares the stored count with the requested length as longs. For example, with
                // 20 stored entries and length 10, this branch yields indexes 0 to 9. A length of
                // 0 also takes this branch and gives an empty array, and so does a negative
                // length, because the copy loop never runs.
                if (info.length() >= length) {
                    // The cast to int happens only when length is at most info.length(), so the
                    // value always fits in int range here. MockUpcomingDataSource.this is used
                    // because inside the anonymous ObservableOnSubscribe a plain this refers to
                    // the anonymous object, not the data source.
                    emitter.onNext(sliceArray(MockUpcomingDataSource.this, 0, (int) length, info));
                } else {
                    // When fewer entries exist than requested, the parsed array is emitted whole,
                    // with no copy. It is still private to this subscription, because the JSON was
                    // parsed fresh above.
                    emitter.onNext(info);
                }

            }
        });
    }

    /**
     * Emits the whole payload object. Its data array is narrowed to entries whose start_time t
     * satisfies firstTime < t <= endTime, and its paging fields are adjusted so the caller can
     * continue from where this window ends.
     */
    @Override
    public Observable<JSONObject> getUpcomingInfoByTime(long firstTime, long endTime) {
        // As with getDataByLength, the work is deferred to subscription time. Each subscriber
        // reparses mockJson and starts with last and next_start at the values stored in the
        // string, unaffected by earlier calls.
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                // A flag that makes sure only the first entry past endTime, in array order, sets
                // next_start. Later entries past the window leave next_start alone.
                Boolean isNextStartSet = false;
                // Matches are collected in a new array, so the source array temp is not changed
                // while the loop reads it; the new array replaces data only after the loop ends.
                JSONArray temp_array = new JSONArray();
                JSONObject current_json = null;
                try {
                    // Parsing sits inside the same try as the loop, so a JSONException from
                    // parsing, from getJSONObject or from put goes to the single catch below. When
                    // one is thrown, the remaining loop work is skipped.
                    current_json = new JSONObject(getMockJson());
                    JSONArray temp = current_json.optJSONArray("data");
                    // Walks every entry rather than stopping at the end of the window, because
                    // both the window test and the next_start test run on each pass. It also has
                    // to reach the final index to decide whether last should be set.
                    for (int i = 0; i < temp.length(); i++) {
                        // getJSONObject throws JSONException if an element is not an object, which
                        // would end the loop through the catch below.
                        JSONObject data = temp.getJSONObject(i);
                        // optLong converts the quoted string to a long. A missing or non-numeric
                        // start_time gives 0, which fails the window test whenever firstTime is
                        // zero or more.
                        long time = data.optLong("start_time");
                        // The lower bound is exclusive and the upper bound inclusive. For example,
                        // with firstTime 1578268800 and endTime 1578355200, the entry starting at
                        // 1578268800 is dropped because it is not greater than firstTime, while
                        // 1578277800 and 1578355200 are kept.
                        if ((time > firstTime) & (time <= endTime)) {
                            // Stores the same JSONObject taken from temp rather than a copy, so
                            // the emitted entries are the objects parsed in this subscription.
                            temp_array.put(data);
                            // Only the final entry of the whole data array can mark the response
                            // as last, and only when that entry lies inside the window. Otherwise
                            // last keeps the false value parsed from mockJson.
                            if (i == temp.length() - 1) {
                                // put replaces the existing value under last, so the emitted
                                // object has a single last key.
                                current_json.put("last", true);
                            }
                        }
                        // Remember the first entry after the window as the next page start
                        if ((time > endTime) && !isNextStartSet) {
                            // One second is subtracted because the lower bound is exclusive:
                            // passing next_start back as firstTime lets that entry through on the
                            // next call. Example: with endTime 1578355200, the first later entry
                            // starts at 1578364200, so next_start becomes 1578364199, and a
                            // following call with firstTime 1578364199 includes 1578364200. If no
                            // entry lies past endTime, next_start keeps the 0 parsed from the
                            // string.
                            current_json.put("next_start", time - 1);
                            // Set right after the first hit, so a later entry with a larger time
                            // cannot overwrite next_start.
                            isNextStartSet = true;
                        }
                    }
                    // Overwrites the full data array with the filtered entries. stop, next_url and
                    // the other top-level keys pass through unchanged. If nothing matched, data
                    // becomes an empty array while the object is still emitted.
                    current_json.put("data", temp_array);
                } catch (JSONException e) {
                    // Failures are only printed, and emission still follows with whatever
                    // current_json holds at that point.
                    e.printStackTrace();
                }


                // Emits the whole object rather than just the filtered array, so the caller
                // receives last and next_start together with the matching entries and can decide
                // whether to ask for the next window.
                emitter.onNext(current_json);
            }
        });
    }


    /**
     * A static entry point that needs an instance only to reach copyRange. ds must be non-null,
     * because calling an instance method on a null reference throws NullPointerException.
     * startIndex is inclusive and endIndex exclusive, as in copyRange.
     */
    public static JSONArray sliceArray(MockUpcomingDataSource ds, int startIndex, int endIndex, JSONArray array) {
        // Delegates with the arguments unchanged, so range checks and skipping behave exactly as
        // in copyRange.
        return ds.copyRange(startIndex, endIndex, array);
    }

    /**
     * Copies the entries from startIndex up to, but not including, endIndex into a new array,
     * while the entry objects themselves stay shared with the source. Example: 0 and 3 copy
     * indexes 0, 1 and 2. Being final, it cannot be overridden, so sliceArray always reaches this
     * body.
     */
    public final JSONArray copyRange(int startIndex, int endIndex, JSONArray array) {
        // A new array is built even for a full-range copy, so adding to or removing from the
        // result never touches the caller's array.
        JSONArray result = new JSONArray();
        // If startIndex is greater than or equal to endIndex, the loop body never runs and the
        // result is empty.
        for (int i = startIndex; i < endIndex; i++) {
            try {
                // getJSONObject throws JSONException for an index past the end of the array or for
                // an element that is not a JSON object.
                result.put(array.getJSONObject(i));
            } catch (JSONException e) {
                // The failing index is skipped after its stack trace is printed, and copying
                // continues with the next index. The result can therefore be shorter than endIndex
                // minus startIndex.
                e.printStackTrace();
            }
        }
        // Returned even when some indexes failed, holding only the entries that were copied
        // successfully and keeping their original relative order.
        return result;
    }

    /**
     * Returns whatever string mockJson holds at the moment of the call. Both observables read the
     * payload through this method at subscription time, so a reassignment takes effect on the next
     * subscription.
     */
    public static String getMockJson() {
        return mockJson;
    }
}
