package com.esri.gw.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataRulesTest
{
    @Test
    void roleTextIsABuiltInRoleOrACustomRoleId()
    {
        // a built-in role's name, in any case and spacing, is that role; other text is a custom role's id; empty text none
        assertSame(GWUserRole.account_admin, GWUserRole.fromString(" ACCOUNT_ADMIN "));
        assertFalse(GWUserRole.account_admin.isCustom());
        final GWUserRole custom = GWUserRole.fromString("r0le1d");
        assertTrue(custom.isCustom());
        assertNull(GWUserRole.fromString(""));
    }
}
