/*
 * Loads pages of articles for a publication and reports each load through its own LiveData.
 * loadNews reads the URL and key from the SphManager singleton, which must be initialized first.
 * It turns the page number into an inclusive index range and enqueues an asynchronous call. The
 * callback posts either a success holding a PagedResult or an error mapped from the response or
 * the failure, with null data.
 */
package app.news.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jalletia.sphlib.api.LibAPIService;
import com.jalletia.sphlib.api.LibApiError;
import com.jalletia.sphlib.api.LibErrorMapper;
import com.jalletia.sphlib.api.NetworkClient;
import com.jalletia.sphlib.api.Resource;

import app.logging.AppLoggerFactory;
import app.news.R;
import app.news.manager.SphConfigHolder;
import app.news.manager.SphManager;
import app.news.model.Article;
import app.news.model.NewsRequest;
import app.news.model.PagedResult;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsViewModel extends AndroidViewModel {
    /**
     * Items per page, read once from resources; it sets both the width of the index range and the
     * full-page test for hasNextPage.
     */
    private final int pageSize;

    public NewsViewModel(Application application) {
        super(application);
        AppLoggerFactory.getLogger(NewsViewModel.class);
        pageSize = application.getResources().getInteger(R.integer.default_page_size);
    }

    // the constant names are sent as the request's publication value
    public enum Publication { st, bt }

    public LiveData<Resource<PagedResult<Article>>> loadNews(Publication publication, String emailId, int pageNo) {
        SphConfigHolder configHolder = SphManager.getInstance().getConfigHolder();
        if (configHolder == null) {
            throw new IllegalArgumentException("SphManager is not initialized");
        }

        // A new LiveData for each call, so a caller observes only its own request; postValue lets
        // the callback set it from any thread.
        MutableLiveData<Resource<PagedResult<Article>>> liveData = new MutableLiveData<>();

        // Pages start at 0 and indexes at 1: with a page size of 10, page 0 asks for 1..10 and
        // page 2 for 21..30.
        int startIndex = pageNo * pageSize + 1;
        int endIndex = startIndex + pageSize - 1;
        NewsRequest request = new NewsRequest(publication.toString(), startIndex, endIndex, emailId);

        NetworkClient.createService(LibAPIService.class)
                .getLatestNews(configHolder.getConfig().getSphUrl(), configHolder.getConfig().getSphKey(), request)
                .enqueue(new Callback<List<Article>>() {
                    @Override
                    public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                        if (response.isSuccessful()) {
                            List<Article> articles = response.body();
                            if (articles == null || articles.isEmpty()) {
                                PagedResult<Article> data = new PagedResult<>(pageNo, new ArrayList<>(), false);
                                liveData.postValue(Resource.success(data));
                            } else {
                                // A full page means another may follow; if the last page is
                                // exactly full, the next request comes back empty and that result
                                // ends paging with hasNextPage false.
                                PagedResult<Article> data = new PagedResult<>(pageNo, articles, articles.size() == pageSize);
                                liveData.postValue(Resource.success(data));
                            }
                        } else {
                            LibApiError e = LibErrorMapper.fromResponse(response);
                            liveData.postValue(Resource.error(e, null));
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Article>> call, Throwable t) {
                        LibApiError e = LibErrorMapper.fromThrowable(t);
                        liveData.postValue(Resource.error(e, null));
                    }
                });
        return liveData;
    }
}
