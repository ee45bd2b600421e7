/*
 * Searches for places as the user types and adds the picked one to the saved list. Typed text
 * passes through a PublishSubject debounced by 400 ms to a local search of previously stored
 * server results. When that search finds nothing, when the user presses search, or when the
 * recent-search label is tapped, a network request is sent with a 10-second timeout that falls
 * back to the local search. A parsed reply is stored under its query and shown. Picking a row adds
 * the place unless one with the same formatted address is already saved, and returns RESULT_OK
 * only in that case.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.alriro.weather.radar.weather.forecast.today.tomorrow.BuildFlags;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.adapter.SearchLocationAdapter;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.UrlBuilder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.network.RequestType;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.AdHelper;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.util.WeatherUtils;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.WeatherStateHolder;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.weather.listener.ItemCheckListener;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.ApplicationModules;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.database.Preference;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.Address;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.Location.ResultSearch;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddress;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.models.search.SearchAddressEntity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemCheckListener {

    private LinearLayout bottomBanner;
    private ImageView closeButton;
    private TextView recentSearchLabel;
    private EditText searchInput;
    private View searchContainer;
    private View progressBar;
    private ListView resultsList;

    private SearchLocationAdapter resultsAdapter;
    /**
     * The rows shown in the list. Each search clears and refills them, and a picked row is found
     * here by its position.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private PublishSubject<String> searchSubject;
    /**
     * The text currently in the box. Local results for any other text are dropped as stale.
     */
    private String latestQuery = "";
    /**
     * The query last sent to the server. A local search for exactly this text is skipped while it
     * is set.
     */
    private String lastSearchedQuery = "";
    /**
     * Updated by the layout listener from the height gap. It decides whether the close button
     * hides the keyboard or goes back.
     */
    private boolean keyboardVisible = false;

    /**
     * True from sending a server request until a reply is shown or the timeout fires. Once it is
     * false, the timeout does nothing.
     */
    private boolean searchPending = false;
    private Handler timeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives no saved state here.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    // ==================== Init ====================
    private void initViews() {
        // Bind views
        searchContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentSearchLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultsList = findViewById(R.id.lv_search_location);
        bottomBanner = findViewById(R.id.ll_banner_bottom);

        // Setup
        recentSearchLabel.setVisibility(View.GONE);

        setupSearchSubject();
        setupKeyboardListener();

        // Set listeners
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button has three roles: it clears the text if there is any; with empty
                // text it hides the keyboard if the keyboard is up; otherwise it goes back.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }
            }
        });

        recentSearchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentSearchLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchInput);
                // Tapping the recent-search label sends a server search for the trimmed text at
                // once, without the debounce.
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                latestQuery = searchInput.getText().toString();

                // Empty text clears the results immediately instead of waiting for the debounce.
                // Any other text is pushed to the subject.
                if (searchInput.getText().toString().isEmpty()) {
                    recentSearchLabel.setVisibility(View.GONE);
                    results.clear();
                    showSearchResults();
                } else {
                    searchSubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard search action is consumed. Returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentSearchLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    handled = true; // Consume the search action
                }
                return handled;
            }
        });

        showBanner();
    }

    public void showBanner() {
        if (BuildFlags.releaseMode) {
            DebugLog.loge("");

            AdHelper.attachAdView(bottomBanner, WeatherStateHolder.dialogBanner);
        }
    }


    private void setupSearchSubject() {
        // Only the last text after 400 ms without typing is emitted. Typing P, Pa and Par within
        // that window gives a single search for Par. It is delivered on the main thread, where the
        // handler touches views.
        searchSubject = PublishSubject.create();

        // Debounce typed text before searching local addresses
        searchSubject.debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String text) {
                        // Empty text never reaches the local search; the text watcher already
                        // clears the results for it.
                        if (text != null && !text.isEmpty()) {
                            searchLocalAddresses(text);
                        }
                    }
                });
    }

    private void setupKeyboardListener() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View rootView = searchContainer.getRootView();
                // A gap between the root height and the container height above 200 px counts as an
                // open keyboard. For example, a root of 1920 and a container of 1100 give 820, so
                // the banner is hidden.
                int heightDiff = rootView.getHeight() - searchContainer.getHeight();
                if (heightDiff > 200) { // Keyboard is possibly visible
                    keyboardVisible = true;
                    bottomBanner.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    // The banner comes back only if keyboardVisible is still false 250 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) {
                                bottomBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250L);
                }
            }
        });
    }

    // ==================== Display results ====================
    public void showSearchResults() {
        // Each call builds a new adapter over the same results list.
        resultsAdapter = new SearchLocationAdapter(this, results, this);
        resultsList.setAdapter(resultsAdapter);
        resultsAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);
    }

    // ==================== Search local database ====================
    private void searchLocalAddresses(String queryAddress) {
        // Text already sent to the server is skipped, so its local search does not run again and
        // trigger a second server request.
        if (lastSearchedQuery.equals(queryAddress)) return;
        DebugLog.loge("searchLocal");

        ApplicationModules.getInstance().searchLocal(this, queryAddress, (text, searchResults) -> {
            // Results for text the user has since changed are ignored, so a slow lookup cannot
            // overwrite newer results.
            boolean isLastQuery = latestQuery.equals(text);
            try {
                if (isLastQuery) {
                    results.clear();
                    // At most 50 local results are shown. With 73 matches, indices 0 to 49 are
                    // kept.
                    if (searchResults.size() >= 50) {
                        List<Address> limitedResults = new ArrayList<>(searchResults.subList(0, 50));
                        results.addAll(limitedResults);
                    } else {
                        results.addAll(searchResults);
                    }

                    showSearchResults();
                    // No local match falls through to a server search for the same text. Any match
                    // shows the label that offers one.
                    if (results.isEmpty()) {
                        recentSearchLabel.setVisibility(View.GONE);
                        searchOnServer(queryAddress);
                    } else {
                        recentSearchLabel.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    // ==================== Search on server ====================
    private void searchOnServer(String queryAddress) {
        // Without a connection, a toast is shown and no request or timeout is started.
        if (UtilsLib.isNetworkConnect(this)) {
            lastSearchedQuery = queryAddress;
            progressBar.setVisibility(View.VISIBLE);
            searchPending = true;
            // Call request search address
            DebugLog.loge("searchOnServer");
            RequestHelper requestHelper = new RequestHelper();
            // The query travels with the request so onSuccess can store results under it.
            requestHelper.requestWithTag(UrlBuilder.buildAddressUrl(queryAddress), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, queryAddress);
            // Each request restarts the one 10-second timer, so only the latest request's timeout
            // is pending.
            resetTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public void resetTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        // Removing the runnable before posting keeps at most one timeout pending.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000L);
    }

    /**
     * Runs 10 s after the last server request. If no reply has ended the search by then, it hides
     * the progress bar and falls back to a local search of the current text.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Escape if stopped
            if (!searchPending)
                return;

            searchPending = false;
            DebugLog.loge("Time out search address");

            progressBar.setVisibility(View.GONE);

            searchLocalAddresses(searchInput.getText().toString().trim());

            // Clearing lastSearchedQuery lets the same text reach the local search again on a
            // later emission.
            lastSearchedQuery = "";
        }
    };

    /**
     * Stores the server results under a key made from the query by WeatherUtils.toSearchKey. A
     * null or empty query, or a missing results list, stores nothing.
     */
    private void saveSearchResults(String queryAddress, ResultSearch searchResults) {
        if (queryAddress != null && !queryAddress.isEmpty() && searchResults != null && searchResults.getResults() != null) {

            SearchAddress searchAddress = new SearchAddress();
            searchAddress.key = WeatherUtils.toSearchKey(queryAddress);

            List<SearchAddressEntity> entities = new ArrayList<>();

            for (int i = 0; i < searchResults.getResults().size(); i++) {
                // A result that has no geometry is skipped; the others are still stored.
                try {
                    Address address = searchResults.getResults().get(i);
                    SearchAddressEntity entity = new SearchAddressEntity();

                    entity.address_name = address.getFormatted_address();
                    // The country name is stored empty; only the name and the coordinates come
                    // from the result.
                    entity.country_name = "";

                    entity.latitude = address.getGeometry().getLocation().getLat();
                    entity.longitude = address.getGeometry().getLocation().getLng();

                    entities.add(entity);

                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }

            searchAddress.results = entities;
            ApplicationModules.getInstance().saveAddressSearched(this, searchAddress);
        }
    }

    @Override
    public synchronized void finishActivity() {
        finish();
    }

    @Override
    public void onSuccess(RequestType rqType, String response, String text) {
        super.onSuccess(rqType, response, text);

        DebugLog.logd("searchText: " + text);
        // Only location replies are handled. Here text is the query passed along with the request
        // in searchOnServer.
        if (rqType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch result = parseResult(response);
            // If parsing failed or the results list is missing, searchPending stays true. The
            // timeout then falls back to a local search later.
            if (result != null && result.getResults() != null) {
                saveSearchResults(text, result);
                // The server's places are shown, and the pending search ends here.
                searchPending = false;
                progressBar.setVisibility(View.GONE);
                results.clear();
                results.addAll(result.getResults());
                showSearchResults();
            }
        }
    }

    /**
     * Returns null when parsing throws, and onSuccess then stores nothing.
     */
    private ResultSearch parseResult(String response) {
        // Parses in two steps, first to a JsonObject and then to ResultSearch; malformed JSON is
        // caught in either step.
        ResultSearch searchResult = null;
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<ResultSearch>() {
            }.getType();
            searchResult = gson.fromJson(json, type);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return searchResult;
    }

    // ==================== Interface ====================
    @Override
    public void onItemChecked(View view, int position, boolean checked) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                // An already saved place is matched by its formatted address, ignoring case. Saved
                // entries whose address is null are never matched.
                boolean isExist = false;
                List<Address> addresses = Preference.getAddressList(getContext());
                if (addresses != null) {
                    for (int j = 0; j < addresses.size(); j++) {
                        Address address = addresses.get(j);
                        boolean check = address.getFormatted_address() != null;
                        if (results.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address()) & check){
                            isExist = true;
                            break;
                        }
                    }
                }
                // A new place is stored and returned as an extra with RESULT_OK. A duplicate
                // closes the screen with no result set, so MyLocationActivity's onActivityResult
                // ignores it.
                if (!isExist) {
                    Preference.addDataBase(this, results.get(position));

                    Intent intentMyForecast = new Intent();
                    setResult(RESULT_OK, intentMyForecast);
                    intentMyForecast.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position));
                }

                finish();
                break;
        }
    }
}
