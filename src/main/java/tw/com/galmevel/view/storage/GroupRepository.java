package tw.com.galmevel.view.storage;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * Holds the last group list (GET groups, version v2) and hands every new one to all subscribers of
 * getGroupInfo. The remote source keeps only one subscriber, so this repository is that subscriber.
 */
public class GroupRepository {

    public static GroupRepository instance = null;

    public GroupDataSource remoteDataSource;

    /**
     * Empty until the first list arrives, so callers can iterate it without a null check.
     */
    public JSONArray groupInfo = new JSONArray();

    public PublishSubject<JSONArray> groupSubject = PublishSubject.create();

    public static synchronized GroupRepository getInstance() {
        if (instance == null) {
            synchronized(GroupRepository.class) {
                if (instance == null) {
                    instance = new GroupRepository();
                }
            }
        }

        return instance;
    }

    public GroupRepository() {
        remoteDataSource = new RemoteGroupDataSource();
        // A single subscription, kept for the life of the singleton, feeds every later list into
        // groupSubject.
        remoteDataSource.getGroupInfo().subscribe(this::onGroupInfoReceived, Throwable::printStackTrace);
    }

    private void onGroupInfoReceived(JSONArray data) {
        Timber.d("update_group repository got %s groups", data.length());
        // The new array replaces the old one and is not merged with it.
        groupInfo = data;
        // Stored before emitting, so a subscriber that reads getGroupInfoValue in onNext sees the
        // new list.
        groupSubject.onNext(data);
    }

    public JSONArray getGroupInfoValue() {
        return groupInfo;
    }

    /**
     * Emits each group list fetched after the subscription; the current one is read through
     * getGroupInfoValue.
     */
    public Observable<JSONArray> getGroupInfo() {
        return groupSubject;
    }

    public void refreshGroupInfo() {
        remoteDataSource.refreshGroupInfo();
    }

    /**
     * Called when the groups changed on the server (websocket add/delete/share events): drops the
     * source's local copy and fetches the list again, so subscribers get it even if nobody else
     * asks.
     */
    public void refresh() {
        // The local copy is dropped before the fetch starts, so what is dropped is the old list
        // and not the one this fetch brings.
        remoteDataSource.refresh();
        remoteDataSource.refreshGroupInfo();
    }
}
