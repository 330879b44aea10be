/*
 * Checks ParseMatterCodeUtil.parseCode on both Matter onboarding code forms. A QR string with the
 * MT: prefix yields vendor, product, full discriminator, passcode and discovery capabilities. An
 * 11-digit manual code yields only the passcode and a short discriminator. Input that is not valid
 * returns null instead of throwing.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Matter onboarding codes that a subscription carries: the discovery matches found devices
 * against the vendor, product and discriminator read here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParseMatterCodeUtilTest {
    @Test
    public void qrCodeGivesVendorProductAndFullDiscriminator() {
        MatterSetupPayload payload = ParseMatterCodeUtil.parseCode("MT:Y.K9042C00KA0648G00");

        // The payload holds its fields as decimal strings, so the test compares them with string
        // literals.
        assertEquals("65521", payload.getVendorId());
        assertEquals("32768", payload.getProductId());
        assertEquals("3840", payload.getDiscriminator());
        assertEquals("20202021", payload.getPasscode());
        assertEquals(MatterSetupPayload.DISCOVERY_CAPABILITY_BLE, payload.getDiscoveryCapabilities());
    }

    @Test
    public void manualCodeGivesShortDiscriminatorOnly() {
        MatterSetupPayload payload = ParseMatterCodeUtil.parseCode("3497-011-2332");

        // The manual form gives only the short discriminator, so this value cannot be compared
        // with the full one from a QR code.
        assertEquals("15", payload.getDiscriminator());
        assertEquals("20202021", payload.getPasscode());
        // The manual form carries no vendor, so the vendor id stays null.
        assertNull(payload.getVendorId());
    }

    @Test
    public void malformedCodesAreRejected() {
        // wrong check digit, wrong length, character outside Base-38
        assertNull(ParseMatterCodeUtil.parseCode("34970112331"));
        assertNull(ParseMatterCodeUtil.parseCode("3497011233"));
        assertNull(ParseMatterCodeUtil.parseCode("MT:Y.K9042C00KA0648G0a"));
    }
}
