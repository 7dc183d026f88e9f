package tw.com.galmevel.view.runnable;

/** Reports the scroll and selection state of a list to its ListStateCallback. */
public class CheckListStateRunnable {
    public interface ListStateCallback {
        void onStayInPosition(int position);
        void onSelectPosition(int position);
        void onDisSelectPosition(int position);
        void onScroll();
        void onScrollStart();
        void onScrollEnd();
        void onScrollToTop();
    }
}
