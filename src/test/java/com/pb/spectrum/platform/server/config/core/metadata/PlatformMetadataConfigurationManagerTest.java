package com.pb.spectrum.platform.server.config.core.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.api.metadata.TransitionPosition;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.stubs.connection.InMemoryMetadataGraph;

import org.junit.Before;
import org.junit.Test;

public class PlatformMetadataConfigurationManagerTest extends ServerTestSupport {
    private PlatformMetadataConfigurationManager manager;
    private InMemoryMetadataGraph graph;

    @EntityMetadataPersister(entityClass = Info.class, entityName = "e2", transitions = {
            @MetadataTransition(transition = "e2A<-[R]-e2B", position = TransitionPosition.Head),
            @MetadataTransition(transition = "e2A-[R1]->e2B-[R2]->e2C") })
    public static class InfoPersister implements MetadataPersister<Info> {
        public void persist(Info entity) {
        }

        public void remove(Info entity) {
        }
    }

    @EntityMetadataPersister(entityClass = Info.class)
    public static class AnyInfoPersister extends InfoPersister {
    }

    @EntityMetadataPersister(entityClass = Info.class, entityName = "bad", transitions = @MetadataTransition(transition = "e2A-e2B"))
    public static class BadPersister extends InfoPersister {
    }

    public static class Info {
    }

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("platformMetadataConfigurationManager", PlatformMetadataConfigurationManager.class);
        graph = bean("metadataGraphProvider", InMemoryMetadataGraph.class);
    }

    @Test
    public void registersLooksUpAndUnregistersPersistersWithTheirTransitions() {
        InfoPersister named = new InfoPersister();
        AnyInfoPersister any = new AnyInfoPersister();
        manager.registerMetadataPersister(named);
        bean("metadataPersisterAnnotationPostProcessor", MetadataPersisterAnnotationPostProcessor.class)
                .postProcessAfterInitialization(any, "anyInfoPersister");

        assertEquals(2, manager.getMetadataPersisters(Info.class, "e2").size());
        assertEquals(1, manager.getMetadataPersisters(Info.class, "other").size());
        assertTrue(graph.getTransitions("HeadImpactAnalysis").contains("e2A<-[R]-e2B Include []"));
        assertTrue(graph.getTransitions("HeadLineage").contains("e2B-[R]->e2A Include []"));
        assertTrue(graph.getTransitions("TailImpactAnalysis").contains("e2A-[R1]->e2B-[R2]->e2C Include []"));
        assertTrue(graph.getTransitions("TailLineage").contains("e2C<-[R2]-e2B<-[R1]-e2A Include []"));

        manager.unregisterMetadataPersister(Info.class, "e2");
        bean("metadataPersisterAnnotationPostProcessor", MetadataPersisterAnnotationPostProcessor.class)
                .postProcessBeforeDestruction(any, "anyInfoPersister");
        assertTrue(manager.getMetadataPersisters(Info.class, "e2").isEmpty());
        assertFalse(graph.getTransitions("HeadLineage").contains("e2B-[R]->e2A Include []"));
        assertFalse(graph.getTransitions("TailLineage").contains("e2C<-[R2]-e2B<-[R1]-e2A Include []"));
    }

    @Test
    public void transitionWithoutRelationshipIsRefused() {
        try {
            manager.registerMetadataPersister(new BadPersister());
            fail("transition without relationship registered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
