/*
 * Unit tests of kernel rules: escaped commas in X.500 names, the certificate status in force at a
 * date, DER long-form lengths, a one-way order of key entries, and translations that fall back to
 * their key.
 */
package uz.yt.eimzo.kernel;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.history.CertificateStatusHistory;
import uz.yt.eimzo.kernel.history.CertificateStatusItem;
import uz.yt.eimzo.kernel.history.StatusInfo;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

public class KernelRulesTest {

    @Test
    public void x500NameKeepsEscapedCommas() {
        // The escaped comma keeps "Org, LLC" as one part, and get strips the backslash from the
        // value.
        String[] parts = X500NameUtil.split("CN=Ivanov Ivan,1.2.860.3.16.1.2=12345678901234,O=Org\\, LLC,C=UZ");
        assertEquals("Ivanov Ivan", X500NameUtil.get(parts, "CN"));
        assertEquals("12345678901234", X500NameUtil.get(parts, "1.2.860.3.16.1.2"));
        assertEquals("Org, LLC", X500NameUtil.get(parts, "O"));
        assertNull(X500NameUtil.get(parts, "UID"));
    }

    @Test
    public void statusHistoryPicksTheItemInForce() {
        CertificateStatusHistory<String> history = new CertificateStatusHistory<>();
        history.add(new CertificateStatusItem<>(new Date(2000), "revoked"));
        history.add(new CertificateStatusItem<>(new Date(1000), "good"));
        // Items are added out of date order, and before the earliest one at 1000 the test expects
        // no object to be in force.
        assertNull(history.getStatusInfoForDate(new Date(500)).getObject());
        StatusInfo<String> mid = history.getStatusInfoForDate(new Date(1500));
        assertEquals("good", mid.getObject());
        assertEquals("revoked", history.getStatusInfoForDate(new Date(2500)).getObject());
    }

    @Test
    public void tlvUsesLongLengthsPast127() {
        assertArrayEquals(new byte[]{0x10, 2, 7, 8}, TagLengthValue.encode((byte) 0x10, new byte[]{7, 8}));
        byte[] big = TagLengthValue.encode((byte) 0x11, new byte[300]);
        // Three hundred bytes need the long form: 0x82 says two length bytes follow, then 1 and 44
        // (1*256+44=300), and 1+3+300 gives 304 bytes.
        assertEquals((byte) 0x82, big[1]);
        assertEquals(1, big[2]);
        assertEquals(44, big[3]);
        assertEquals(304, big.length);
    }

    @Test
    public void keyInfosOfEqualLengthOrderOneWay() {
        KeyInfo a = new KeyInfo("/d", "", "a", "key", "/d/a.pfx");
        KeyInfo b = new KeyInfo("/d", "", "b", "key", "/d/b.pfx");
        // Keys with different names of equal length must still compare as unequal, with opposite
        // signs each way.
        assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
        assertNotEquals(0, a.compareTo(b));
    }

    @Test
    public void i18nGivesTextOrTheKey() {
        assertEquals("Внимание", I18n.t("attention"));
        // An unknown key comes back as itself rather than null.
        assertEquals("no.such.key", I18n.t("no.such.key"));
    }
}
