/*
 * Helper that ViewsApp's tests call. record writes the agent's configuration into dir, runs main
 * in a child JVM with the agent, and takes the snapshot path from the child's output. main starts
 * a JVMTI recording, turns on the JDBC and persistence probes, starts the monitor threads and does
 * the database work. It then sleeps so the recording can finish and save. Live is a separate entry
 * point for the live-session case.
 */
package com.zendeno.frontend;

import com.zendeno.agent.Agent;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JvmtiRecordParameters;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Person;
import org.apache.commons.dbcp.BasicDataSource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * An application for the thread and probe views, which records a snapshot with the agent: threads
 * that block on and wait for monitors, one of them still waiting when the snapshot is saved, JDBC
 * connections, one of them closed, and JPA operations with the statements nested in them.
 */
public class ViewsApp {
    /**
     * Contended by "holder" and "blocked", which yields a blocking entry.
     */
    static final Object LOCK = new Object();
    /**
     * Used for a timed wait that no thread notifies.
     */
    static final Object SIGNAL = new Object();
    /**
     * Waited on with no timeout and never notified.
     */
    static final Object FOREVER = new Object();

    /** Runs the application with the agent and returns the snapshot file that it saves. */
    public static File record(File dir) throws Exception {
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // Encoded id that names the configuration files and matches id=views in the agent options.
        String id = Base64.encodeForFiles("views");
        Files.writeString(new File(dir, id + ".properties").toPath(), "recordCallTree=true\ninclusiveFilters=" + ViewsApp.class.getName()
            + "\nrecordedProbes=builtin.JdbcProbe,builtin.PersistenceProbe\n");
        Files.writeString(new File(dir, id + ".xml").toPath(), "<config><probes><probe name=\"builtin.JdbcProbe\"/></probes></config>");
        // The child's java.io.tmpdir is set to dir, so its temporary files land with the test's.
        try (ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=views"), "-Djava.io.tmpdir=" + dir), ViewsApp.class.getName())) {
            String line = app.readUntil("ZendeNo> Saved ");
            // lastIndexOf keeps the text after the final " in ", and +4 skips those four
            // characters: "... in /t/a.snap" yields "/t/a.snap".
            return new File(line.substring(line.lastIndexOf(" in ") + 4));
        }
    }

    public static void main(String[] args) throws Exception {
        JvmtiRecordParameters parameters = new JvmtiRecordParameters();
        // long enough for the JPA start-up on a busy machine
        parameters.setRecordingTime(10);
        JFalconRecorder.recordJvmti(-1, "views", parameters);
        // the call stacks are recorded once the recording runs
        Thread.sleep(500);
        Agent.setProbeRecording("builtin.JdbcProbe", true, true, false);
        Agent.setProbeRecording("builtin.PersistenceProbe", true, true, false);
        run();
        // Keeps the JVM running while the recording finishes and the snapshot is saved.
        Thread.sleep(60000);
    }

    static void run() throws Exception {
        start("holder", () -> hold());
        // Lets "holder" take LOCK first so that "blocked" finds it held.
        Thread.sleep(100);
        start("blocked", () -> block());
        start("waiter", () -> pause());
        start("stuck", () -> waitForever());
        database();
    }

    private static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM from exiting, including the one that waits forever.
        thread.setDaemon(true);
        thread.start();
    }

    static void hold() {
        synchronized (LOCK) {
            // 1,200 ms sits between the 1,000 ms the statistics test expects and the 2,000 ms
            // threshold that hides the row.
            sleep(1200);
        }
    }

    static void block() {
        synchronized (LOCK) {
            sleep(1);
        }
    }

    static void pause() {
        synchronized (SIGNAL) {
            try {
                // Nothing notifies SIGNAL, so the wait ends by its 300 ms timeout and is recorded
                // as a wait.
                SIGNAL.wait(300);
            } catch (InterruptedException e) {
            }
        }
    }

    static void waitForever() {
        synchronized (FOREVER) {
            try {
                // Nothing notifies FOREVER, so "stuck" is still waiting when the snapshot is
                // taken.
                FOREVER.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private static void sleep(long millis) {
        try {
            // Interruption is ignored, and the sleep may end early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static void database() throws Exception {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
        dataSource.setUrl("jdbc:hsqldb:mem:views");
        // Never closed, so it counts among the open connections.
        Connection open = dataSource.getConnection();
        open.createStatement().execute("create table item (id int)");
        Connection closed = dataSource.getConnection();
        closed.createStatement().executeQuery("select count(*) from item");
        // Closed, so the open connections view leaves it out.
        closed.close();
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("eclipselink", Map.of(
            "javax.persistence.jdbc.driver", "org.hsqldb.jdbc.JDBCDriver", "javax.persistence.jdbc.url", "jdbc:hsqldb:mem:orm",
            "eclipselink.ddl-generation", "create-tables", "eclipselink.jdbc.batch-writing", "JDBC", "eclipselink.weaving", "false"));
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        // Two persists in one transaction; their INSERT statements run at commit and are nested
        // under the JPA events.
        manager.persist(new Person(1, "Ann", null));
        manager.persist(new Person(2, "Bob", null));
        manager.getTransaction().commit();
        manager.createQuery("select p from Person p").getResultList();
        manager.close();
    }

    /** Runs a JDBC statement every 50 ms until it is ended. */
    public static class Live {
        public static void main(String[] args) throws Exception {
            // "started" is printed only after the connection is made, so the test attaches to a
            // process already able to run queries.
            Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:live");
            System.out.println("started");
            while (true) {
                // A new statement every 50 ms gives the JDBC probe a steady stream of identical
                // events.
                connection.createStatement().executeQuery("select count(*) from information_schema.tables");
                Thread.sleep(50);
            }
        }
    }
}
