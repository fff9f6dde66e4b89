/*
 * Starts the whole application on a random port and fetches the root page over HTTP, checking that
 * the response carries the page heading and two other expected strings.
 */
package su.obvaza.installapp;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    /**
     * Injected with the port the embedded server actually bound.
     */
    @LocalServerPort
    private int port;

    @Test
    void thePageAnswersAtTheRoot() {
        String page = new RestTemplate().getForObject("http://localhost:" + port + "/", String.class);
        assertThat(page).contains("user-form2", "Ничего не выбрано", "Установка и обновление сервисов");
    }
}
