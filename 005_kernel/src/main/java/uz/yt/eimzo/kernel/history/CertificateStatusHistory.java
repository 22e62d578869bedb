/*
 * Keeps statuses sorted by start date and, for a date, answers the latest one that started on or
 * before it, ending where the next one starts.
 */
package uz.yt.eimzo.kernel.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Statuses in date order; each holds until the next one starts.
 */
public class CertificateStatusHistory<T> {
    private final List<CertificateStatusItem<T>> items = new ArrayList<>();

    public synchronized void add(CertificateStatusItem<T> item) {
        items.add(item);
        items.sort(Comparator.comparing(i -> i.from));
    }

    public synchronized StatusInfo<T> getStatusInfoForDate(Date forDate) {
        for (int i = items.size() - 1; i >= 0; i--) {
            CertificateStatusItem<T> item = items.get(i);
            // A status starting exactly on forDate counts. With items from day 1 and day 10, day 5
            // gets the first, ending at day 10; day 0 gets no status.
            if (!item.from.after(forDate)) {
                return i + 1 < items.size()
                        ? new StatusInfo<>(forDate, item.object, item.from, items.get(i + 1).from)
                        : new StatusInfo<>(forDate, item.object, item.from);
            }
        }
        return new StatusInfo<>(forDate);
    }
}
