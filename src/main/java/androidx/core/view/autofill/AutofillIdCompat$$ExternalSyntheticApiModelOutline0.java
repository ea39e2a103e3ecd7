/*
 * Holds static helpers that each construct one Android platform object, namely ad selection
 * configs and requests, ad data and filter builders, and accessibility touch delegate info, or
 * assign one EditorInfo field, so that callers reach these constructors through plain static
 * calls. None of the helpers keeps state, and they can be called in any order.
 */
package androidx.core.view.autofill;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdData;
import android.adservices.common.AdFilters;
import android.adservices.common.AdTechIdentifier;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Most helpers share the name m and differ only in parameter list, so the argument types pick the
 * overload; the no-argument ones carry suffixes instead.
 */
public final /* synthetic */ class AutofillIdCompat$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static /* synthetic */ AdSelectionFromOutcomesConfig.Builder m_3() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static /* synthetic */ GetAdSelectionDataRequest.Builder m_4() {
        return new GetAdSelectionDataRequest.Builder();
    }

    public static /* synthetic */ PersistAdSelectionResultRequest.Builder m_5() {
        return new PersistAdSelectionResultRequest.Builder();
    }

    /**
     * The four arguments go to the builder constructor unchanged and in the same order, so the
     * caller is responsible for matching the constructor's expected order.
     */
    public static /* synthetic */ ReportEventRequest.Builder m(long adSelectionId, String eventKey, String reportingUri, int reportEventDataDestination) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, reportingUri, reportEventDataDestination);
    }

    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId) {
        return new ReportImpressionRequest(adSelectionId);
    }

    /**
     * Differs from the single-argument overload only by also handing over an ad selection config
     * at construction.
     */
    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    /**
     * The ad selection id, destination and caller ad tech are passed straight to the builder
     * constructor.
     */
    public static /* synthetic */ UpdateAdCounterHistogramRequest.Builder m(long adSelectionId, int histogramEventDataDestination, AdTechIdentifier callerAdTech) {
        return new UpdateAdCounterHistogramRequest.Builder(adSelectionId, histogramEventDataDestination, callerAdTech);
    }

    public static /* synthetic */ AdData.Builder m_6() {
        return new AdData.Builder();
    }

    public static /* synthetic */ AdFilters.Builder m_7() {
        return new AdFilters.Builder();
    }

    /**
     * The map is handed to the constructor as given, with no checks here.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m_8() {
    }

    /**
     * Stores the array reference itself, so the EditorInfo field and the caller share one array,
     * and a null argument is stored as null.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] value) {
        editorInfo.contentMimeTypes = value;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
