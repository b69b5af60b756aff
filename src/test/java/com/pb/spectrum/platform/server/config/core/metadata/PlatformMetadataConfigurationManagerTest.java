/*
 * Tests the metadata manager's persister registry and the transitions it pushes into the in-memory
 * metadata graph. InfoPersister is bound to entity name md with one head and one tail transition.
 * AnyInfoPersister names no entity and is registered through the annotation post-processor rather
 * than directly. BadPersister has a transition with no relationship and must be refused. Each
 * transition is expected in the graph as written under impact analysis and reversed under lineage,
 * and to leave the graph once its persister is unregistered.
 */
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

    /**
     * The head transition is written right to left; under HeadLineage it must appear reversed as
     * mdB-[R]->mdA.
     */
    @EntityMetadataPersister(entityClass = Info.class, entityName = "md", transitions = {
            @MetadataTransition(transition = "mdA<-[R]-mdB", position = TransitionPosition.Head),
            @MetadataTransition(transition = "mdA-[R1]->mdB-[R2]->mdC") })
    public static class InfoPersister implements MetadataPersister<Info> {
        public void persist(Info entity) {
        }

        public void remove(Info entity) {
        }
    }

    /**
     * Names no entity, so lookups by any name, md or other, include it.
     */
    @EntityMetadataPersister(entityClass = Info.class)
    public static class AnyInfoPersister extends InfoPersister {
    }

    /**
     * mdA-mdB has no bracketed relationship, so registration must throw IllegalArgumentException.
     */
    @EntityMetadataPersister(entityClass = Info.class, entityName = "bad", transitions = @MetadataTransition(transition = "mdA-mdB"))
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
        // Handled as a Spring bean would be after initialization, so the post-processor must read
        // the annotation and register the persister.
        bean("metadataPersisterAnnotationPostProcessor", MetadataPersisterAnnotationPostProcessor.class)
                .postProcessAfterInitialization(any, "anyInfoPersister");

        // md matches both persisters; other matches only the one with no entity name.
        assertEquals(2, manager.getMetadataPersisters(Info.class, "md").size());
        assertEquals(1, manager.getMetadataPersisters(Info.class, "other").size());
        assertTrue(graph.getTransitions("HeadImpactAnalysis").contains("mdA<-[R]-mdB Include []"));
        assertTrue(graph.getTransitions("HeadLineage").contains("mdB-[R]->mdA Include []"));
        // Tail example: mdA-[R1]->mdB-[R2]->mdC reversed for lineage gives
        // mdC<-[R2]-mdB<-[R1]-mdA, each entry followed by Include [].
        assertTrue(graph.getTransitions("TailImpactAnalysis").contains("mdA-[R1]->mdB-[R2]->mdC Include []"));
        assertTrue(graph.getTransitions("TailLineage").contains("mdC<-[R2]-mdB<-[R1]-mdA Include []"));

        // Unregistering md and then destroying the post-processed bean must leave no persister for
        // md and remove both lineage transitions.
        manager.unregisterMetadataPersister(Info.class, "md");
        bean("metadataPersisterAnnotationPostProcessor", MetadataPersisterAnnotationPostProcessor.class)
                .postProcessBeforeDestruction(any, "anyInfoPersister");
        assertTrue(manager.getMetadataPersisters(Info.class, "md").isEmpty());
        assertFalse(graph.getTransitions("HeadLineage").contains("mdB-[R]->mdA Include []"));
        assertFalse(graph.getTransitions("TailLineage").contains("mdC<-[R2]-mdB<-[R1]-mdA Include []"));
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
