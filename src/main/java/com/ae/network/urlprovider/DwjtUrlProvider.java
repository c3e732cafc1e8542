package com.ae.network.urlprovider;

import com.ae.common.dependencyinjection.app.AppScope;
import com.ae.portal.BuildConfig;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

@AppScope
public final class DwjtUrlProvider extends BaseUrlProvider {

    @NotNull
    private final List<String> customList = Arrays.asList("ta9", "u15", "u13", "u11", "vd5", "v02",
            "h03", "u21", "u20", "vh5", "vd8", "p12", "p21",
            "u17", "vi3", "u18", "u23", "tc6",
            "v65", "u26", "v33", "ve9", "va7", "d06", "ve3", "v91", "ve7", "vm7", "vg7", "vi9", "vf7", "vf0", "vh7", "va2", "vl6", "v10", "vk6", "vk7", "vn3", "vn1", "vm2",
            "vq6", "u31", "u27", "u22", "vr3", "wp3",
            "u35", "au1", "h13",
            "e09", "c05", "x09", "vr8",
            "h15", "p42", "d09"
    );

    @NotNull
    private final List<String> customList2 = Arrays.asList(
            "vr8"
    );

    /**
     * The UAT and STG fields hold the same address, so choosing between them changes nothing.
     */
    @NotNull
    private final String dwjtUat = "https://uat.example/";

    @NotNull
    private final String dwjtStg = "https://uat.example/";

    @NotNull
    private final List<String> dwjtProds;

    @Inject
    public DwjtUrlProvider() {
        // The build's product picks the host; customList is checked first, so a product in both
        // lists gets the first host.
        this.dwjtProds = (this.customList.contains(BuildConfig.Product)) ? Arrays.asList(
                "https://prod-a.example/"
        ) : (this.customList2.contains(BuildConfig.Product)) ? Arrays.asList(
                "https://prod-b.example/"
        ) : Arrays.asList(
                "https://prod-c.example/"
        );
        // Base URL is the first element of the whole inherited list, which is not necessarily
        // dwjtProds' first. get(0) throws if that list is empty.
        getUrlList().addAll(this.dwjtProds);
        setBaseUrl(getUrlList().get(0));
    }
}
