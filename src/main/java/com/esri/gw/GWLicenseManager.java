package com.esri.gw;

import com.esri.gw.data.GWUser;

/**
 * The licence check of the gateway. A licence is issued outside this program and
 * none is held here: without one the check refuses, and the REST API answers 503.
 */
public class GWLicenseManager
{
    /** No licence was issued for this installation. */
    public boolean isLicenseValid()
    {
        return false;
    }

    /** Only a licence can limit the gateway to level 1 accounts; there is none. */
    public boolean isLicenseLevel1Only()
    {
        return false;
    }

    /** Signing in needs a licence that covers the user's account; there is none, so no account may sign in. */
    public boolean canAccountLogin(GWUser user)
    {
        return false;
    }

    /** What a licence tells of the licence manager that issued it; none without a licence. */
    public String getLicenseManagerInfo()
    {
        return null;
    }
}
