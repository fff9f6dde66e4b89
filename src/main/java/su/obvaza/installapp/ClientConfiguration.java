/*
 * Declares the Spring beans for the update client and the service layer: a Jackson converter
 * factory, a Retrofit proxy for UpdateInfoApi that reuses that converter, and plain instances of
 * the persistence, Docker and Deb services. The converter bean reaches simpleApi through its
 * Converter.Factory parameter, so the Retrofit client serializes with the mapper settings built
 * here.
 */
package su.obvaza.installapp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import su.obvaza.installapp.client.api.UpdateInfoApi;
import su.obvaza.installapp.persistence.DebService;
import su.obvaza.installapp.persistence.DockerService;
import su.obvaza.installapp.persistence.PersistenceService;

@Configuration
public class ClientConfiguration {
	
	/**
	 * Static, so every client built in this class shares one interceptor; at level NONE it logs no
	 * requests or responses.
	 */
	private static Interceptor loggingInterceptor = new HttpLoggingInterceptor()
			.setLevel(HttpLoggingInterceptor.Level.NONE);

	@Bean
	public JacksonConverterFactory jacksonConverterFactory() {
		final ObjectMapper objectMapper = new ObjectMapper();
		// Null fields are left out of the JSON sent to the server.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.registerModule(new JavaTimeModule());
		// With the JavaTimeModule registered, java.time values are written as ISO-8601 strings
		// instead of numeric timestamps.
		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		return JacksonConverterFactory.create(objectMapper);
	}

	@Bean
	public UpdateInfoApi simpleApi(@Value("${update.url}") String updateUrl,	Converter.Factory jacksonConverterFactory) {
		// Connecting times out after one second; other timeouts keep OkHttp's defaults.
		OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(loggingInterceptor)
				.connectTimeout(1, TimeUnit.SECONDS)
				.build();
		// Retrofit needs a base URL ending in a slash, which the appended "/rest/v1/" provides;
		// the API's relative paths resolve under it.
		return new Retrofit.Builder().baseUrl(updateUrl + "/rest/v1/")
				.addConverterFactory(jacksonConverterFactory)
				.client(client).build().create(UpdateInfoApi.class);
	}

	@Bean
	public PersistenceService persistenceService() {
		return new PersistenceService();
	}

	@Bean
	public DockerService dockerService() {
		return new DockerService();
	}

	@Bean
	public DebService debService() {
		return new DebService();
	}
	
}
