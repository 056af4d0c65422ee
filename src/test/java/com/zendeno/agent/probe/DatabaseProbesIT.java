/*
 * Runs a small application in a child JVM with the agent attached, once per database stack, and
 * checks the text it prints. Each test goes through run, which writes an agent configuration into
 * the test's temporary directory and starts App with a mode argument. App drives HSQLDB through
 * plain JDBC, Hibernate or a JPA provider between two samplings, then prints one sorted line of
 * events, hotspots and telemetry sums for each probe, followed by "done". The assertion helpers
 * read those printed lines back.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Person;
import org.apache.commons.dbcp.BasicDataSource;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JDBC probe and the persistence probe in JVMs started with the built agent jar, on HSQLDB with
 * commons-dbcp, Hibernate 3 and 4, OpenJPA and EclipseLink. The App below runs there and prints
 * what the tests check.
 */
class DatabaseProbesIT {
    /**
     * The binary name, with "$", by which the child JVM loads the nested App class.
     */
    private static final String APP = "com.zendeno.agent.probe.DatabaseProbesIT$App";
    /**
     * The parent's class path, which the child gets unchanged except in recordsHibernate3, which
     * builds an edited copy.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    /**
     * JUnit injects a fresh directory for each test, and run uses it as the agent's configuration
     * directory.
     */
    @TempDir
    File dir;

    /**
     * Extra jvmArgs go ahead of the javaagent argument. persistenceConfig is spliced inside
     * <probes> after the JDBC probe element, so "" leaves the persistence probe at its defaults.
     * The run fails unless App reached its final "done", and the whole output then serves as the
     * assertion message.
     */
    private String run(String mode, String persistenceConfig, String classPath, String... jvmArgs) throws Exception {
        // An empty installation file; only the per-id files below carry settings.
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // The file names come from the id "db", which must match the "id=db" passed to the agent
        // below.
        String id = Base64.encodeForFiles("db");
        Files.writeString(new File(dir, id + ".properties").toPath(), "recordedProbes=builtin.JdbcProbe,builtin.PersistenceProbe\n");
        // preparedStatementParameters="true" is what puts parameter lists such as "[1: 2]" into
        // the expected JDBC events.
        Files.writeString(new File(dir, id + ".xml").toPath(), "<config><probes><probe name=\"builtin.JdbcProbe\" "
                + "preparedStatementParameters=\"true\"/>" + persistenceConfig + "</probes></config>");
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // would throw UnsupportedOperationException.
        List<String> args = new ArrayList<>(Arrays.asList(jvmArgs));
        args.add(ChildJvm.javaagent("config=" + dir + ",id=db"));
        // try-with-resources closes the child JVM even when the assertion inside fails.
        try (ChildJvm app = new ChildJvm(classPath, args, APP, mode)) {
            String output = app.finish();
            assertTrue(output.contains("done"), output);
            return output;
        }
    }

    /** A Hibernate run on the class path, as the application needs it on Java 17: its proxies define classes in the entity's loader. */
    private String runHibernate(String mode, String persistenceConfig, String classPath) throws Exception {
        return run(mode, persistenceConfig, classPath, "--add-opens=java.base/java.lang=ALL-UNNAMED");
    }

    @Test
    void recordsStatementsBatchesAndConnectionsOfADataSource() throws Exception {
        String output = run("jdbc", "", CLASS_PATH);
        // the failed batch records nothing, and the statement after it is recorded
        assertTrue(output.contains("failed BatchUpdateException"), output);
        // App sorts the events as strings, so "2 jdbc:..." comes after every "1x ..." entry. The
        // two batched inserts form one event that carries both parameter sets.
        assertTrue(output.contains("builtin.JdbcProbe events [1 jdbc:hsqldb:mem:shop, 1 jdbc:hsqldb:mem:shop, "
                + "10 create table item (id int, name varchar(9)), 10 select count(*) from item, 11 select name from item where id = ? [1: 2], "
                + "12 insert into item values (?, ?) [1: 1; 2: a] [1: 2; 2: b], 2 jdbc:hsqldb:mem:shop]"), output);
        // The insert counts 2 because its batch held two rows; the other statements ran once each.
        assertTrue(output.contains("builtin.JdbcProbe hotspots [create table item (id int, name varchar(9)) 1, insert into item values (?, ?) 2, "
                + "select count(*) from item 1, select name from item where id = ? 1]"), output);
        // Only the first telemetry sum is pinned; the rest of the line may vary.
        assertTrue(output.contains("builtin.JdbcProbe telemetry [5, "), output);
    }

    /** @return the events */
    private static String assertPersistenceEvents(String output, String... events) {
        // (?s) lets .* span lines, and the non-greedy group stops at the first "]" that ends a
        // line. If no such line exists, replaceAll returns the whole output, and the checks then
        // search all of it.
        String line = output.replaceAll("(?s).*\nbuiltin.PersistenceProbe events \\[(.*?)]\n.*", "$1");
        for (String event : events) {
            assertTrue(line.contains(event), event + " in\n" + output);
        }
        // Returned so that callers can count occurrences within the persistence line alone.
        return line;
    }

    private static void assertHibernateOperations(String output) {
        // Pins the first three telemetry sums as a prefix and leaves the rest open.
        assertTrue(output.contains("builtin.PersistenceProbe telemetry [3, 0, 2, "), output);
        // Each expected string is a prefix of one printed event: its type and text, then its
        // nested events in braces as print formats them. The SQL runs on past the part that is
        // matched.
        assertPersistenceEvents(output, "10 from Person {1 select person0_.id", "14 com.zendeno.testing.Person {1 select person0_.id",
                "16 com.zendeno.testing.Person {2 insert into Person (boss_id, name, id) values (?, ?, ?)}",
                "17 com.zendeno.testing.Person {2 update Person set boss_id=?, name=? where id=?}");
    }

    @Test
    void recordsHibernate4() throws Exception {
        assertHibernateOperations(runHibernate("hibernate", "", CLASS_PATH));
    }

    @Test
    void recordsHibernate3() throws Exception {
        // the test class path with Hibernate 3 in place of Hibernate 4
        String classPath = Arrays.stream(CLASS_PATH.split(File.pathSeparator))
                .filter(entry -> !new File(entry).getName().matches("(hibernate-co|javassist).*"))
                .collect(Collectors.joining(File.pathSeparator)) + File.pathSeparator + "target/hibernate3/*";
        assertHibernateOperations(runHibernate("hibernate", "", classPath));
    }

    @Test
    void keepsLoadsNestedInAQueryInIt() throws Exception {
        String output = runHibernate("nested", "", CLASS_PATH);
        // A single hotspot for the query shows that the boss loads run during it are not reported
        // on their own.
        assertTrue(output.contains("builtin.PersistenceProbe hotspots [Query: from Person where boss is not null 1]"), output);
        // The second string shows a further nested select after the boss's id lookup, inside the
        // same braces as the query's own select.
        assertPersistenceEvents(output, "10 from Person where boss is not null {1 select", "where person0_.id=?, 1 select");
    }

    @Test
    void leavesOutTheFrameworksThatTheConfigurationDisables() throws Exception {
        // With hibernate4 set to "false" the persistence probe records nothing, while the JDBC
        // probe still sees the update that Hibernate sends.
        String output = runHibernate("hibernate", "<probe name=\"builtin.PersistenceProbe\" hibernate4=\"false\"/>", CLASS_PATH);
        assertTrue(output.contains("builtin.PersistenceProbe events []"), output);
        assertTrue(output.contains("12 update Person set"), output);
    }

    @Test
    void recordsOpenJpa() throws Exception {
        // the application enhances its entities with OpenJPA 2.1's agent, which writes no stack map frames
        String enhancer = Arrays.stream(CLASS_PATH.split(File.pathSeparator)).filter(entry -> new File(entry).getName().startsWith("openjpa-")).findFirst().get();
        // findFirst().get() throws if no openjpa jar is on the class path. The "pu=openjpa" option
        // names the persistence unit that the enhancer works on.
        String output = run("openjpa", "", CLASS_PATH, "-Xverify:none", "-javaagent:" + enhancer + "=pu=openjpa");
        // The third transaction persists id 2 a second time, so its commit fails.
        assertTrue(output.contains("failed RollbackException"), output);
        String events = assertPersistenceEvents(output, "10 select p from Person p {1 SELECT t0.id", "14 com.zendeno.testing.Person {1 SELECT t1.id",
                "16 com.zendeno.testing.Person {2 INSERT INTO Person (id, name, BOSS_ID) VALUES (?, ?, ?)}",
                "17 com.zendeno.testing.Person {1 UPDATE Person SET name = ? WHERE id = ?}");
        // not the inserts of the failed batch
        assertEquals(2, events.split("16 ").length - 1, output);
    }

    @Test
    void recordsEclipseLink() throws Exception {
        String output = run("eclipselink", "", CLASS_PATH);
        assertTrue(output.contains("failed RollbackException"), output);
        String events = assertPersistenceEvents(output, "10 select p from Person p {1 SELECT ID, NAME, BOSS_ID FROM PERSON}",
                "14 com.zendeno.testing.Person {1 SELECT ID, NAME, BOSS_ID FROM PERSON WHERE (ID = ?)}",
                "16 com.zendeno.testing.Person {2 INSERT INTO PERSON (ID, NAME, BOSS_ID) VALUES (?, ?, ?)}",
                "17 com.zendeno.testing.Person {1 UPDATE PERSON SET NAME = ? WHERE (ID = ?)}");
        // split("16 ") yields one more piece than there are occurrences, as long as the line does
        // not end with "16 ". Exactly two means the failed commit added no insert event.
        assertEquals(2, events.split("16 ").length - 1, output);
    }

    /**
     * Runs in the child JVM; its printed lines are what the tests parse.
     */
    public static class App {
        public static void main(String[] args) throws Exception {
            Agent.setProbeRecording("builtin.JdbcProbe", true, true, false);
            Agent.setProbeRecording("builtin.PersistenceProbe", true, true, false);
            // The workload runs between two doSampling calls while this thread holds the monitor
            // of the collector's telemetryTimes.
            synchronized (AnnotationHandler.getJavaCollector().telemetryTimes) {
                AnnotationHandler.doSampling();
                // Any mode other than jdbc, hibernate or nested is taken as the persistence unit
                // name, here openjpa or eclipselink.
                if (args[0].equals("jdbc")) {
                    jdbc();
                } else if (args[0].equals("hibernate") || args[0].equals("nested")) {
                    hibernate(args[0].equals("nested"));
                } else {
                    jpa(args[0]);
                }
                AnnotationHandler.doSampling();
            }
            // Printing happens after the monitor is released.
            print("builtin.JdbcProbe");
            print("builtin.PersistenceProbe");
            System.out.println("done");
        }

        /**
         * Uses one pooled connection throughout, and the order of the calls below gives the
         * expected JDBC events.
         */
        static void jdbc() throws Exception {
            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
            dataSource.setUrl("jdbc:hsqldb:mem:shop");
            Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement();
            statement.execute("create table item (id int, name varchar(9))");
            PreparedStatement insert = connection.prepareStatement("insert into item values (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "a");
            // Both parameter sets go into one batch, which is why the expected event lists "[1: 1;
            // 2: a] [1: 2; 2: b]".
            insert.addBatch();
            insert.setInt(1, 2);
            insert.setString(2, "b");
            insert.addBatch();
            insert.executeBatch();
            PreparedStatement select = connection.prepareStatement("select name from item where id = ?");
            select.setInt(1, 2);
            select.executeQuery();
            // The table does not exist, so executeBatch throws a BatchUpdateException, which is a
            // SQLException and is caught below.
            statement.addBatch("insert into missing values (1)");
            try {
                statement.executeBatch();
            } catch (SQLException e) {
                System.out.println("failed " + e.getClass().getSimpleName());
            }
            // Runs after the failed batch to show that recording goes on.
            statement.executeQuery("select count(*) from item");
            connection.close();
        }

        /**
         * One Properties object serves all three stacks, and each reads only its own keys. Each
         * stack gets a batch limit of 10, so the two inserts of a commit can go out together, and
         * each is told to create the Person table.
         */
        static Properties settings() {
            Properties settings = new Properties();
            settings.put("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
            settings.put("hibernate.connection.url", "jdbc:hsqldb:mem:orm");
            settings.put("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
            settings.put("hibernate.hbm2ddl.auto", "create");
            settings.put("hibernate.jdbc.batch_size", "10");
            settings.put("javax.persistence.jdbc.driver", "org.hsqldb.jdbc.JDBCDriver");
            settings.put("javax.persistence.jdbc.url", "jdbc:hsqldb:mem:orm");
            settings.put("openjpa.jdbc.SynchronizeMappings", "buildSchema");
            settings.put("openjpa.jdbc.DBDictionary", "batchLimit=10");
            settings.put("eclipselink.ddl-generation", "create-tables");
            settings.put("eclipselink.jdbc.batch-writing", "JDBC");
            settings.put("eclipselink.weaving", "false");
            return settings;
        }

        static void hibernate(boolean nested) throws Exception {
            SessionFactory factory = new Configuration().addAnnotatedClass(Person.class).addProperties(settings()).buildSessionFactory();
            // Hibernate 3's openSession returns a subinterface of Session
            Method open = SessionFactory.class.getMethod("openSession");
            // Called reflectively so the call is not tied to one compiled return type.
            Session session = (Session) open.invoke(factory);
            Transaction transaction = session.beginTransaction();
            Person ann = new Person(1, "Ann", null);
            Person bob = new Person(2, "Bob", null);
            // Nested mode saves two more people whose bosses are Ann and Bob, so the later query
            // has bosses to load.
            for (Person person : nested ? new Person[]{ann, bob, new Person(3, "Cid", ann), new Person(4, "Dan", bob)} : new Person[]{ann, bob}) {
                session.save(person);
            }
            transaction.commit();
            session.close();
            // A new session starts with an empty first-level cache, so the get and the queries
            // below read the database.
            session = (Session) open.invoke(factory);
            if (nested) {
                // the bosses are loaded while the query runs
                session.createQuery("from Person where boss is not null").list();
            } else {
                transaction = session.beginTransaction();
                ((Person) session.get(Person.class, 1L)).setName("Anna");
                transaction.commit();
                session.createQuery("from Person").list();
            }
            session.close();
        }

        /**
         * unit is the persistence unit name and must match a unit the provider can find.
         */
        static void jpa(String unit) {
            EntityManagerFactory factory = Persistence.createEntityManagerFactory(unit, settings());
            EntityManager manager = factory.createEntityManager();
            manager.getTransaction().begin();
            manager.persist(new Person(1, "Ann", null));
            manager.persist(new Person(2, "Bob", null));
            manager.getTransaction().commit();
            manager.close();
            // the find reads the database, and EclipseLink clones what it loads into the shared cache
            factory.getCache().evictAll();
            manager = factory.createEntityManager();
            manager.getTransaction().begin();
            // find loads the entity, and setName on the managed result becomes an update at
            // commit.
            manager.find(Person.class, 1L).setName("Anna");
            manager.getTransaction().commit();
            manager.createQuery("select p from Person p").getResultList();
            manager.close();
            manager = factory.createEntityManager();
            manager.getTransaction().begin();
            // Id 2 was already stored by the first transaction, so this commit fails and the
            // provider's RuntimeException is printed by simple name.
            manager.persist(new Person(2, "Bob", null));
            manager.persist(new Person(3, "Cid", null));
            try {
                manager.getTransaction().commit();
            } catch (RuntimeException e) {
                System.out.println("failed " + e.getClass().getSimpleName());
            }
        }

        /** Prints the events with the events nested in them, the hotspots and the telemetry sums. */
        static void print(String probe) throws Exception {
            // Takes a loaded snapshot of the probe's context, whose events, hotspot payloads and
            // telemetry arrays are read below.
            SnapshotProbeContextImpl loaded = ProbesIT.App.load((ProbeContextImpl) AnnotationHandler.getJavaCollector().nameToProbeContext.get(probe));
            List<String> events = new ArrayList<>();
            for (ProbeEventCollection.ProbeDataIterator it = loaded.events.iterator(); it.hasNext(); ) {
                BaseProbeEvent event = it.next();
                String text = event.getType() + " " + event.getDescriptor().getText();
                SecondaryEvent[] nested = event.getSecondaryEvents();
                // getSecondaryEvents may return null, which leaves the text without braces. Two
                // nested events A and B give "T text {A a, B b}".
                for (int i = 0; nested != null && i < nested.length; i++) {
                    text += (i == 0 ? " {" : ", ") + nested[i].getType() + " " + nested[i].getDescriptor().getText() + (i == nested.length - 1 ? "}" : "");
                }
                events.add(text);
            }
            // Natural string order, so the printed line does not depend on the order in which
            // events were recorded.
            events.sort(null);
            System.out.println(probe + " events " + events);
            List<String> hotspots = new ArrayList<>();
            for (Object payload : loaded.getHotspotPayloads()) {
                hotspots.add(((BasePayloadInfo) payload).getDescription() + " " + ((BasePayloadInfo) payload).getCount());
            }
            hotspots.sort(null);
            System.out.println(probe + " hotspots " + hotspots);
            List<Integer> telemetry = new ArrayList<>();
            // One sum per telemetry array, printed in array order.
            for (IntArrayList values : loaded.telemetryArrays) {
                int sum = 0;
                for (int i = 0; i < values.size(); i++) {
                    sum += values.get(i);
                }
                telemetry.add(sum);
            }
            System.out.println(probe + " telemetry " + telemetry);
        }
    }
}
