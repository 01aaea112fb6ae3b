package app.support;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event stream. Events go to the current subscribers only, on the posting thread
 * unless the subscriber changes it.
 */
public class EventBus {

    private static volatile EventBus instance;

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * The posted events of the given class.
     */
    public <T> Observable<T> observe(Class<T> type) {
        return subject.ofType(type);
    }
}
