/*
 * Stand-in for the maker's PKI library: the verified signers of a CMS document.
 */
package uz.yt.cams.us.common.pki.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {
    private final List<Pkcs7SignerInfo> signers = new ArrayList<>();
    private final byte[] document;

    public Pkcs7Info(byte[] document) {
        this.document = document;
    }

    public void add(Pkcs7SignerInfo signer) {
        signers.add(signer);
    }

    /**
     * The signed content, or null for a detached document.
     */
    public byte[] getDocument() {
        return document;
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        return signers.iterator();
    }
}
