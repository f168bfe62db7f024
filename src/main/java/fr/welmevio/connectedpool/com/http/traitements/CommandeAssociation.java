package fr.welmevio.connectedpool.com.http.traitements;

import java.util.ArrayList;

/**
 * Pairing (mbAssociation true) or unpairing command for the serial numbers of
 * mTblAssocieDissocie. mForced clears the pairing on the device side even without the parent.
 */
public class CommandeAssociation {
    public ArrayList<String> mTblAssocieDissocie = new ArrayList<>();
    public boolean mbAssociation;
    public boolean mForced;

    public CommandeAssociation() {
    }
}
