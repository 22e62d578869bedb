package uz.yt.eimzo.kernel.history;

import java.util.Date;

/**
 * A status that holds from a date on.
 */
public class CertificateStatusItem<T> {
    final Date from;
    final T object;

    public CertificateStatusItem(Date from, T object) {
        this.from = from;
        this.object = object;
    }
}
