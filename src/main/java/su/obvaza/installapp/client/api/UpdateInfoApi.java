package su.obvaza.installapp.client.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import su.obvaza.installapp.client.model.AppInfoGroup;

/**
 * REST API сервера обновлений
 */
public interface UpdateInfoApi {

    /**
     * Все версии продукта с их сервисами
     */
    @GET("update-info")
    Call<List<AppInfoGroup>> findAll();

}
