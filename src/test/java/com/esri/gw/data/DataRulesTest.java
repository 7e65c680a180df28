package com.esri.gw.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataRulesTest
{
    @Test
    void passwordPolicyCountsEachKindOfCharacter()
    {
        final GWPasswordPolicy policy = new GWPasswordPolicy().setMinLength(8).setMinUpper(1).setMinDigit(1).setMinOther(1);
        assertTrue(policy.conforms("Abcdefg1!"));
        assertFalse(policy.conforms("abcdefg1!"));
        assertFalse(policy.conforms("Abcdefgh!"));
        assertFalse(policy.conforms("Abcdefg12"));
        assertFalse(policy.conforms("Ab1!"));
        assertFalse(policy.conforms(null));
        assertTrue(new GWPasswordPolicy(new GWPasswordPolicy()).conforms(""));
    }

    @Test
    void roleTextIsABuiltInRoleOrACustomRoleId()
    {
        assertSame(GWUserRole.account_admin, GWUserRole.fromString(" ACCOUNT_ADMIN "));
        assertFalse(GWUserRole.account_admin.isCustom());
        final GWUserRole custom = GWUserRole.fromString("r0le1d");
        assertTrue(custom.isCustom());
        assertEquals("r0le1d", custom.toString());
        assertEquals(custom, GWUserRole.valueOf("r0le1d"));
        assertNull(GWUserRole.fromString(""));
    }
}
