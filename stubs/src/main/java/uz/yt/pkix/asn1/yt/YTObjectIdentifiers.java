/*
 * Stand-in for the maker's object identifiers: an arc under a private-enterprise number.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface YTObjectIdentifiers {
    ASN1ObjectIdentifier YT = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999");
    ASN1ObjectIdentifier YT_OTHER = YT.branch("9");
}
