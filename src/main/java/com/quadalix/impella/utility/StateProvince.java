/*
 * Holds a region name with its two-letter postal code and supplies two fixed lists: the 50 US
 * states and the 13 Canadian provinces and territories. Each list is built fresh on every call, so
 * a caller may sort or edit its copy without affecting other callers. The public fields are set by
 * the two-argument constructor; the empty one leaves both null.
 */
package com.quadalix.impella.utility;

import java.util.ArrayList;
import java.util.List;

public class StateProvince {
    /**
     * Full display name, e.g. "New York".
     */
    public String stPr;
    /**
     * Two-letter postal abbreviation, e.g. "NY".
     */
    public String code;

    /**
     * Leaves both fields null until they are assigned directly.
     */
    public StateProvince(){}

    public StateProvince(String stPr, String code){
        this.stPr=stPr;
        this.code =code;
    }

    /**
     * Entries are in alphabetical order by name, so a picker can show them as returned; the
     * District of Columbia and the territories are not included.
     */
    public static List<StateProvince>US_STATES(){
        List<StateProvince> mList=new ArrayList<StateProvince>();
        mList.add(new StateProvince("Alabama","AL"));
        mList.add(new StateProvince("Alaska","AK"));
        mList.add(new StateProvince("Arizona","AZ"));
        mList.add(new StateProvince("Arkansas","AR"));
        mList.add(new StateProvince("California","CA"));
        mList.add(new StateProvince("Colorado","CO"));
        mList.add(new StateProvince("Connecticut","CT"));
        mList.add(new StateProvince("Delaware","DE"));
        mList.add(new StateProvince("Florida","FL"));
        mList.add(new StateProvince("Georgia","GA"));
        mList.add(new StateProvince("Hawaii","HI"));
        mList.add(new StateProvince("Idaho","ID"));
        mList.add(new StateProvince("Illinois","IL"));
        mList.add(new StateProvince("Indiana","IN"));
        mList.add(new StateProvince("Iowa","IA"));
        mList.add(new StateProvince("Kansas","KS"));
        mList.add(new StateProvince("Kentucky","KY"));
        mList.add(new StateProvince("Louisiana","LA"));
        mList.add(new StateProvince("Maine","ME"));
        mList.add(new StateProvince("Maryland","MD"));
        mList.add(new StateProvince("Massachusetts","MA"));
        mList.add(new StateProvince("Michigan","MI"));
        mList.add(new StateProvince("Minnesota","MN"));
        mList.add(new StateProvince("Mississippi","MS"));
        mList.add(new StateProvince("Missouri","MO"));
        mList.add(new StateProvince("Montana","MT"));
        mList.add(new StateProvince("Nebraska","NE"));
        mList.add(new StateProvince("Nevada","NV"));
        mList.add(new StateProvince("New Hampshire","NH"));
        mList.add(new StateProvince("New Jersey","NJ"));
        mList.add(new StateProvince("New Mexico","NM"));
        mList.add(new StateProvince("New York","NY"));
        mList.add(new StateProvince("North Carolina","NC"));
        mList.add(new StateProvince("North Dakota","ND"));
        mList.add(new StateProvince("Ohio","OH"));
        mList.add(new StateProvince("Oklahoma","OK"));
        mList.add(new StateProvince("Oregon","OR"));
        mList.add(new StateProvince("Pennsylvania","PA"));
        mList.add(new StateProvince("Rhode Island","RI"));
        mList.add(new StateProvince("South Carolina","SC"));
        mList.add(new StateProvince("South Dakota","SD"));
        mList.add(new StateProvince("Tennessee","TN"));
        mList.add(new StateProvince("Texas","TX"));
        mList.add(new StateProvince("Utah","UT"));
        mList.add(new StateProvince("Vermont","VT"));
        mList.add(new StateProvince("Virginia","VA"));
        mList.add(new StateProvince("Washington","WA"));
        mList.add(new StateProvince("West Virginia","WV"));
        mList.add(new StateProvince("Wisconsin","WI"));
        mList.add(new StateProvince("Wyoming","WY"));

        // Returns 50 entries, one per state, with no duplicates in name or code.
        return mList;
    }

    /**
     * Ten provinces and three territories (NT, NU, YT), also in alphabetical order by name.
     */
    public static List<StateProvince>CANADA_PROVINCES(){
        List<StateProvince> mList=new ArrayList<StateProvince>();

        mList.add(new StateProvince("Alberta","AB"));
        mList.add(new StateProvince("British Columbia","BC"));
        mList.add(new StateProvince("Manitoba","MB"));
        mList.add(new StateProvince("New Brunswick","NB"));
        mList.add(new StateProvince("Newfoundland and Labrador","NL"));
        mList.add(new StateProvince("Northwest Territories","NT"));
        mList.add(new StateProvince("Nova Scotia","NS"));
        mList.add(new StateProvince("Nunavut","NU"));
        mList.add(new StateProvince("Ontario","ON"));
        mList.add(new StateProvince("Prince Edward Island","PE"));
        mList.add(new StateProvince("Quebec","QC"));
        mList.add(new StateProvince("Saskatchewan","SK"));
        mList.add(new StateProvince("Yukon","YT"));

        // Returns 13 entries; no code here repeats one in the US list, so the two lists can be
        // merged without code clashes.
        return mList;
    }

}
