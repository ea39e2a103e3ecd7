/*
 * Checks under Robolectric the statically imported overloads m and m_3 to m_7 against platform ad
 * selection, accessibility and input classes. Each test makes one call, with arguments of distinct
 * types and values so that overload resolution picks one method, and then reads the result back
 * through the platform getters. The assertions expect either an object of the exact builder class
 * or fields that hold each argument where it belongs. Because the values differ, swapping any two
 * of them would fail a getter.
 */
package org.cocos2dx.cpp;

import static androidx.core.view.autofill.AutofillIdCompat$$ExternalSyntheticApiModelOutline0.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdData;
import android.adservices.common.AdFilters;
import android.adservices.common.AdSelectionSignals;
import android.adservices.common.AdTechIdentifier;
import android.adservices.common.FrequencyCapFilters;
import android.graphics.Region;
import android.net.Uri;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutlinesTest {
    /**
     * One seller serves both as the config's seller and as the caller ad tech, so the histogram
     * test can compare it with equals.
     */
    private static final AdTechIdentifier SELLER = AdTechIdentifier.fromString("seller.example");

    @Test
    public void builderOutlinesReturnTheirOwnBuilders() {
        // getClass equality demands the exact Builder class, not a subclass.
        assertEquals(AdSelectionConfig.Builder.class, m().getClass());
        assertEquals(AdSelectionFromOutcomesConfig.Builder.class, m_3().getClass());
        assertEquals(GetAdSelectionDataRequest.Builder.class, m_4().getClass());
        assertEquals(PersistAdSelectionResultRequest.Builder.class, m_5().getClass());
        assertEquals(AdData.Builder.class, m_6().getClass());
        assertEquals(AdFilters.Builder.class, m_7().getClass());
    }

    @Test
    public void reportEventRequestKeepsItsArgumentsInOrder() {
        // Each argument is distinct (id 7, key "click", JSON data, the buyer flag), so a swapped
        // argument shows up in one of the getters below.
        ReportEventRequest request = m(7L, "click", "{\"x\":1}", ReportEventRequest.FLAG_REPORTING_DESTINATION_BUYER).build();
        assertEquals(7L, request.getAdSelectionId());
        assertEquals("click", request.getKey());
        assertEquals("{\"x\":1}", request.getData());
        assertEquals(ReportEventRequest.FLAG_REPORTING_DESTINATION_BUYER, request.getReportingDestinations());
    }

    @Test
    public void reportImpressionRequestKeepsItsIdAndConfig() {
        // Every builder field is filled so that build has all the values it needs; the lists and
        // maps are empty because only the identity of the config matters here.
        AdSelectionConfig config = m()
                .setSeller(SELLER)
                .setDecisionLogicUri(Uri.parse("https://seller.example/logic"))
                .setCustomAudienceBuyers(List.of())
                .setAdSelectionSignals(AdSelectionSignals.EMPTY)
                .setSellerSignals(AdSelectionSignals.EMPTY)
                .setPerBuyerSignals(Map.of())
                .setTrustedScoringSignalsUri(Uri.parse("https://seller.example/signals"))
                .build();
        // The single-long overload is checked apart from the two-argument one.
        assertEquals(8L, m(8L).getAdSelectionId());
        ReportImpressionRequest request = m(9L, config);
        assertEquals(9L, request.getAdSelectionId());
        // assertSame requires the very config object passed in, not an equal copy.
        assertSame(config, request.getAdSelectionConfig());
    }

    @Test
    public void adCounterHistogramRequestKeepsItsArgumentsInOrder() {
        // Id 5, the click event type and SELLER each map to one getter below.
        UpdateAdCounterHistogramRequest request = m(5L, FrequencyCapFilters.AD_EVENT_TYPE_CLICK, SELLER).build();
        assertEquals(5L, request.getAdSelectionId());
        assertEquals(FrequencyCapFilters.AD_EVENT_TYPE_CLICK, request.getAdEventType());
        assertEquals(SELLER, request.getCallerAdTech());
    }

    @Test
    public void touchDelegateInfoHoldsTheMapsRegion() {
        Region region = new Region(0, 0, 40, 20);
        // A one-entry map of a 40 by 20 region to a View built on the application context, so the
        // info should report exactly one region, at index 0.
        AccessibilityNodeInfo.TouchDelegateInfo info = m(new HashMap<>(Map.of(region, new View(RuntimeEnvironment.getApplication()))));
        assertEquals(1, info.getRegionCount());
        assertEquals(region, info.getRegionAt(0));
    }

    @Test
    public void editorInfoStoresTheVeryArrayAndNull() {
        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        m(editorInfo, types);
        // assertSame shows the array itself is stored, not a copy of it.
        assertSame(types, editorInfo.contentMimeTypes);
        m(editorInfo, null);
        // Passing null is expected to clear the field rather than keep the earlier array.
        assertNull(editorInfo.contentMimeTypes);
    }
}
