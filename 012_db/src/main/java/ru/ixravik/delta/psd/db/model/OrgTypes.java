/*
 * Holds lists of strings keyed by organisation-type code. Gson fills them from JSON whose keys
 * match the @SerializedName values, and callers then look lists up by that same code through
 * getTypeList.
 */
package ru.ixravik.delta.psd.db.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrgTypes {

    @SerializedName("KOFilGONKO")
    @Expose
    public List<String> kOFilGONKO = null;
    @SerializedName("KO")
    @Expose
    public List<String> kO = null;
    @SerializedName("GO")
    @Expose
    public List<String> gO = null;
    @SerializedName("Fil")
    @Expose
    public List<String> fil = null;
    @SerializedName("NKO")
    @Expose
    public List<String> nKO = null;
    @SerializedName("BG")
    @Expose
    public List<String> bG = null;
    @SerializedName("BGKO")
    @Expose
    public List<String> bGKO = null;
    @SerializedName("OPS")
    @Expose
    public List<String> oPS = null;
    @SerializedName("BHol")
    @Expose
    public List<String> bHol = null;
    @SerializedName("FIB")
    @Expose
    public List<String> fIB = null;
    @SerializedName("KOFIB")
    @Expose
    public List<String> kOFIB = null;

    /**
     * Maps a code to its list. The case labels must match the serialized names exactly and
     * case-sensitively: "Fil" returns fil, while "FIL" falls to default and yields null. A null
     * type throws NullPointerException from the switch on String.
     */
    public List<String> getTypeList(String type) {
        List<String> types = null;

        switch (type) {
            case "KOFilGONKO":
                types = kOFilGONKO;
                break;
            case "KO":
                types = kO;
                break;
            case "GO":
                types = gO;
                break;
            case "Fil":
                types = fil;
                break;
            case "NKO":
                types = nKO;
                break;
            case "BG":
                types = bG;
                break;
            case "BGKO":
                types = bGKO;
                break;
            case "OPS":
                types = oPS;
                break;
            case "BHol":
                types = bHol;
                break;
            case "FIB":
                types = fIB;
                break;
            case "KOFIB":
                types = kOFIB;
                break;
            // Unknown codes leave types null, so callers get null both for an unknown code and for
            // a known code whose key was absent from the JSON.
            default:
                break;
        }
        return types;
    }

    @Override
    public String toString() {
        return "OrgTypes(" +
                "kOFilGONKO=" + kOFilGONKO +
                ", kO=" + kO +
                ", gO=" + gO +
                ", fil=" + fil +
                ", nKO=" + nKO +
                ", bG=" + bG +
                ", bGKO=" + bGKO +
                ", oPS=" + oPS +
                ", bHol=" + bHol +
                ", fIB=" + fIB +
                ", kOFIB=" + kOFIB +
                ")";
    }
}
