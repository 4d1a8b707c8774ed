/*
 * Checks the parsers of single LGS commands directly on bytes built with Packet, with no
 * connection. parse returns false rather than throwing for counts larger than the packet holds,
 * for a negative count and for packets cut short, and an empty string field reads back as null.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;

import com.garnelix.gaming.arxcontrolapp.FakeLgs.Packet;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdACPS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdAPLS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdFRSP;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdGMLS;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdGMST;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdInit;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.CmdVFST;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parse rules the LGS session rests on. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {
    @Test
    public void countsLargerThanThePacketAreRefused() {
        // A count of 1000 with data for one entry must be refused.
        assertFalse(new CmdGMLS(null).parse(new Packet("GMLS").i(1000).s("x").bytes()));
        // A negative count is refused as well.
        assertFalse(new CmdGMST().parse(new Packet("GMST").i(-1).bytes()));
        assertFalse(new CmdFRSP().parse(new Packet("FRSP").i(50).bytes()));
        assertFalse(new CmdAPLS(null).parse(new Packet("APLS").i(99).bytes()));
        // The inner file count of the bucket is checked too, not only the outer one.
        assertFalse(new CmdVFST().parse(new Packet("VFST").i(1).s("bucket").i(500).bytes()));
    }

    @Test
    public void truncatedPacketsAreRefusedNotThrown() {
        byte[] gmls = new Packet("GMLS").i(1).s("game").i(0).s("2026-01-02T10:00:00Z").s("Name").s("hash").bytes();
        assertTrue(new CmdGMLS(null).parse(gmls));
        // Cutting two bytes off a valid packet turns true into false.
        assertFalse(new CmdGMLS(null).parse(Arrays.copyOf(gmls, gmls.length - 2)));

        byte[] acps = new Packet("ACPS").s("applet").i(1).s("#a.innerText").s("hi").bytes();
        assertFalse(new CmdACPS().parse(Arrays.copyOf(acps, acps.length - 3)));
        // An INIT whose fields do not fit its bytes is refused.
        assertFalse(new CmdInit().parse(new Packet("INIT").i(40).s("PC").bytes()));
    }

    @Test
    public void emptyStringsAndDatesReadAsNull() {
        CmdAPLS apls = new CmdAPLS(null);
        assertTrue(apls.parse(new Packet("APLS").i(1).s("mini").i(1).s("Mini").s("hash").s("").s("mini.html").bytes()));
        // An empty index file name reads as null while the mini name is kept.
        assertNull(apls.appletList[0].indexFile);
        assertEquals("mini.html", apls.appletList[0].indexMiniFile);

        CmdGMLS gmls = new CmdGMLS(null);
        assertTrue(gmls.parse(new Packet("GMLS").i(1).s("game").i(0).s("").s("Never Played").s("hash").bytes()));
        // An empty date reads as a null lastPlayed.
        assertNull(gmls.gameInfoList[0].lastPlayed);
    }
}
