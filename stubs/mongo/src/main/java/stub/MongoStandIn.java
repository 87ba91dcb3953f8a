// MongoDB stand-in for running the dashboard here: no MongoDB server is served on this machine,
// so this serves mongo-java-server with its in-memory backend. Data is lost when it stops.
package stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }
}
