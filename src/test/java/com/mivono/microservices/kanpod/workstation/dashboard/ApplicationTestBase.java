/*
 * Base for integration tests: one in-memory Mongo server per JVM, the Spring Boot application
 * pointed at it, and a freshly emptied database before every test. Subclasses use the helpers to
 * fetch pages, post forms and post JSON, with the status checked where a helper says so.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import reactor.core.publisher.Mono;

// The application on a random port, against a mongo-java-server that the tests start on a free port
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
abstract class ApplicationTestBase {

    /**
     * Static, so the server starts once when the class loads and every subclass and Spring context
     * shares it.
     */
    private static final InetSocketAddress MONGO = new MongoServer(new MemoryBackend()).bind();

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected ReactiveMongoTemplate template;

    @DynamicPropertySource
    static void mongoUri(DynamicPropertyRegistry registry) {
        // Runs before the context starts, so the application's Mongo client connects to this
        // server's port and a database named test.
        registry.add("spring.data.mongodb.uri", () -> "mongodb://localhost:" + MONGO.getPort() + "/test");
    }

    @BeforeEach
    void dropDatabase() {
        // Drops the whole database and blocks until done, so no data carries over from one test to
        // the next.
        template.getMongoDatabase().flatMap(db -> Mono.from(db.drop())).block();
    }

    protected String get(String uri) {
        // Fails the test unless the status is 200 and returns the body as text.
        return client.get().uri(uri).exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    protected WebTestClient.ResponseSpec postForm(String uri, String... namesAndValues) {
        // Takes alternating names and values and needs at least one pair; an odd count or an empty
        // array throws ArrayIndexOutOfBoundsException.
        BodyInserters.FormInserter<String> form = BodyInserters.fromFormData(namesAndValues[0], namesAndValues[1]);
        for (int i = 2; i < namesAndValues.length; i += 2) {
            form.with(namesAndValues[i], namesAndValues[i + 1]);
        }
        // Returns the unchecked response so callers can assert a redirect or another status
        // themselves.
        return client.post().uri(uri).body(form).exchange();
    }

    // the text of an HTML answer, tags taken out and spaces collapsed
    protected String postJsonForText(String uri, Object body) {
        String html = client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(body)
                            .exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // Example: "<td>Door</td>\n<td>1</td>" becomes " Door 1 ", so tests can match table rows
        // as plain word sequences.
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }
}
