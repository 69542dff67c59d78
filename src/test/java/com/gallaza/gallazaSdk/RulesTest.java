/*
 * Unit checks of SDK decision rules with no screen shown. They cover how DocumentTypeClass walks
 * its steps, which retake steps CameraViewModel keeps, and the order of checks in the agreement
 * validation. They also cover how CountryListFormatter orders, filters and locks the country list
 * through the shared AgreementStateHolder.
 */
package com.gallaza.gallazaSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.agreement.model.InitialAgreementDataModel;
import app.countries.presentation.CountryListFormatter;
import app.results.AuthenticationResultsFragment;
import app.state.AgreementStateHolder;
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps;
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country;
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.CountryEnum;
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel;
import com.gallaza.gallazaSdk.initialagreement.ui.viewmodels.InitialAgreementViewModel;
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass;
import com.gallaza.idenfysdk.core.models.documentTypeData.Step;
import com.gallazaSdk.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void stepsLeadFromDocumentCameraToFaceCameraToResults() {
        DocumentTypeClass idCard = new DocumentTypeClass("ID_CARD", List.of("FRONT", "BACK", "FACE"), List.of("FRONT", "BACK", "FACE"));
        // The current-step values are set up only by this call; with the full list, the walk
        // starts at FRONT.
        idCard.setupValuesForCurrentStep(idCard.getOriginalStepList());
        assertEquals("FRONT", idCard.getCurrentStep());
        assertTrue(idCard.shouldNavigateToDocumentsView());
        assertFalse(idCard.shouldSwitchToDocumentView());
        // A single increase from FRONT is expected to make both face-view checks hold, and a
        // second increase reaches the results.
        idCard.increaseCurrentStep();
        assertTrue(idCard.shouldNavigateToFaceView());
        assertTrue(idCard.shouldSwitchToFaceView());
        idCard.increaseCurrentStep();
        assertTrue(idCard.shouldNavigateToResultsView());

        // A retake pass keeps the document's order, whatever order the server named the steps in.
        idCard.setupValuesForCurrentStep(List.of("FACE", "FRONT"));
        assertEquals(List.of("FRONT", "FACE"), idCard.getUploadPhotoStepList());
        // With two retake steps, one increase is expected to reach the results.
        idCard.increaseCurrentStep();
        assertTrue(idCard.shouldNavigateToResultsView());
    }

    @Test
    public void onlyStepsTheServerRefusedAreRetakenAndPassportsGetTheirOwnLayout() {
        // In RetakeSteps a false value marks a step to take again. FRONT false yields the only
        // Step returned, while BACK true is dropped.
        RetakeSteps steps = new Gson().fromJson("{\"FRONT\":false,\"BACK\":true}", RetakeSteps.class);
        CameraViewModel viewModel = new CameraViewModel(RuntimeEnvironment.getApplication());
        assertEquals(List.of(Step.FRONT), viewModel.convertRetakeSteps(steps));

        // The fragment is never attached. containsAllSteps is true for FRONT, BACK and FACE, and
        // false when BACK is missing.
        AuthenticationResultsFragment results = new AuthenticationResultsFragment();
        assertTrue(results.containsAllSteps(List.of("FRONT", "BACK", "FACE")));
        assertFalse(results.containsAllSteps(List.of("FRONT", "FACE")));
    }

    @Test
    public void startIsActiveOnlyWithTermsConsentAndACountry() {
        InitialAgreementViewModel agreement = new InitialAgreementViewModel();
        InitialAgreementDataModel state = new InitialAgreementDataModel();
        state.setCheckBox1Enabled(true);
        // validateAgreement writes its verdict into the model passed in. With the second box
        // unticked, the terms message is set even though no country is chosen either, so the terms
        // check comes first.
        agreement.validateAgreement(state);
        assertFalse(state.isStartSessionButtonActive());
        assertEquals(Integer.valueOf(R.string.gallaza_error_message_agree_with_terms_of_service), state.getErrorMessageId());

        state.setCheckBox2Enabled(true);
        agreement.validateAgreement(state);
        assertEquals(Integer.valueOf(R.string.gallaza_error_message_select_your_document_issuing_country_message), state.getErrorMessageId());

        state.setSelectedCountryFromList(new Country("LT"));
        agreement.validateAgreement(state);
        assertTrue(state.isStartSessionButtonActive());

        // Unticking the second box again turns the button off even with a country chosen.
        state.setCheckBox2Enabled(false);
        agreement.validateAgreement(state);
        assertFalse(state.isStartSessionButtonActive());
    }

    @Test
    public void countryListPutsTheIpCountryFirstDropsBlacklistedOnesAndLocksAPartnerCountry() {
        List<Country> countries = new ArrayList<>();
        CountryEnum[] all = CountryEnum.values();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr")); // lower-cases I to a dotless i
        for (int i = 0; i < all.length; i++) {
            // The flag resource lookup must succeed for every country while the default locale
            // changes how names lower-case. The assertion message names the failing enum constant.
            countries.add(new Country(all[i], i, RuntimeEnvironment.getApplication()));
            assertNotEquals(all[i].name(), 0, countries.get(i).getFlagResId());
        }
        Locale.setDefault(locale);
        // formatCountries writes into AgreementStateHolder.INSTANCE, which all tests share, so it
        // is reset before its flags are read.
        AgreementStateHolder.INSTANCE.reset();

        // The countries in the first list are dropped, hence all.length - 2. The lower-case third
        // argument puts PL first. A null fourth argument leaves nothing selected and country
        // selection enabled.
        CountryListFormatter.FormattedCountries formatted = new CountryListFormatter(AgreementStateHolder.INSTANCE)
                .formatCountries(List.of("RU", "BY"), countries, "pl", null);
        assertEquals("PL", formatted.getCountriesList().get(0).getCountryCodeA2());
        assertEquals(all.length - 2, formatted.getCountriesList().size());
        assertNull(formatted.getSelectedCountry());
        assertTrue(AgreementStateHolder.INSTANCE.getState().getValue().isCountrySelectionEnabled());

        // A fourth argument of LT becomes the selected country and turns selection off in the
        // shared state.
        formatted = new CountryListFormatter(AgreementStateHolder.INSTANCE).formatCountries(null, countries, "pl", "LT");
        assertEquals("LT", formatted.getSelectedCountry().getCountryCodeA2());
        assertFalse(AgreementStateHolder.INSTANCE.getState().getValue().isCountrySelectionEnabled());
    }
}
