/*
 * Keeps a registry of metadata persisters keyed by entity class and then entity name, and turns
 * the transitions declared on each persister's EntityMetadataPersister annotation into
 * registrations on the injected MetadataGraphProvider. Registering a persister stores it first,
 * then parses each transition string into a RelationshipTransition and routes it by type and
 * position to impact-analysis registration, lineage registration, or both. For "both", the path is
 * registered as given for impact analysis and in reverse for lineage. Unregistering removes every
 * persister under a name and undoes their transitions through the same routing. Lookups merge
 * name-specific persisters with those registered under the "*" name.
 */
package com.pb.spectrum.platform.server.config.core.metadata.impl;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;
import com.pb.spectrum.platform.server.config.api.metadata.graph.MetadataGraphProvider;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to configure metadata for domain objects.
 */
public class PlatformMetadataConfigurationManagerImpl implements PlatformMetadataConfigurationManager
{
	public static final String[] EMPTY = {};

	private MetadataGraphProvider metadataGraphProvider;
	/**
	 * Entity class maps to entity name, which maps to persisters in registration order.
	 * Registering the same persister twice stores it twice, and the "*" name acts as a wildcard
	 * only when lookups are merged. This is a plain HashMap with no locking.
	 */
	private Map<Class<?>, Map<String, List<MetadataPersister<?>>>> metadataPersisters = new HashMap<>();

	/**
	 * Must be set before any persister whose annotation declares transitions is registered or
	 * unregistered, because every graph delegate below dereferences this field.
	 */
	public void setMetadataGraphProvider(MetadataGraphProvider metadataGraphProvider)
	{
		this.metadataGraphProvider = metadataGraphProvider;
	}

	public void start() throws Exception
	{
	}

	public void stop()
	{
	}

	@Override
	public <T> List<MetadataPersister<T>> getMetadataPersisters(Class<T> entityClass, String entityName)
	{
		// Always a fresh list, so callers may modify it. An entity class that was never registered
		// yields an empty list.
		List<MetadataPersister<T>> persisters = new ArrayList<>();
		
		Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.get(entityClass);
		
		if (namedPersisters != null)
		{
			// computeIfAbsent stores an empty list for a name that was never registered, so a
			// lookup leaves an entry that a later unregister of that name will find empty.
			// Exact-name persisters come first, then wildcard ones; with persister A under "Job"
			// and W under "*", asking for "Job" gives [A, W].
			namedPersisters.computeIfAbsent(entityName, k -> new ArrayList<>()).forEach(p -> persisters.add((MetadataPersister<T>)p));

			// Without this check, asking for "*" would add the wildcard persisters twice.
			if (!"*".equals(entityName))
			{
				namedPersisters.computeIfAbsent("*", k -> new ArrayList<>()).forEach(p -> persisters.add((MetadataPersister<T>)p));
			}
		}
		
		return persisters;
	}

	@Override
	public void registerMetadataPersister(MetadataPersister metadataPersister)
	{
		// Reads the annotation from the persister's runtime class, and a persister without it is
		// rejected before anything is stored.
		EntityMetadataPersister entityMetadataPersister = metadataPersister.getClass().getAnnotation(EntityMetadataPersister.class);
		
		if (entityMetadataPersister == null)
		{
			throw new IllegalArgumentException("Metadata persister must have EntityMetadataPersister annotation");
		}
		else
		{
			Class<?> entityClass = entityMetadataPersister.entityClass();
			String entityName = entityMetadataPersister.entityName();
			Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.computeIfAbsent(entityClass, k -> new HashMap<>());
			List<MetadataPersister<?>> persisters = namedPersisters.computeIfAbsent(entityName, k -> new ArrayList<>());
			
			persisters.add(metadataPersister);
			
			// The persister is already stored at this point, so a transition that fails to parse
			// or route leaves the persister registered along with any transitions processed before
			// it.
			for (MetadataTransition transition : entityMetadataPersister.transitions())
			{
				registerTransition(transition);
			}
		}
	}

	@Override
	public void unregisterMetadataPersister(Class<?> entityClass, String entityName)
	{
		Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.get(entityClass);
		
		if (namedPersisters != null)
		{
			// Removes all persisters under this exact name, and wildcard persisters are only
			// affected when the name itself is "*". The class map is left in place even when it
			// becomes empty.
			List<MetadataPersister<?>> persisters = namedPersisters.remove(entityName);
			
			if (persisters != null)
			{
				persisters.forEach(persister ->
				{
					// Every stored persister passed the annotation check at registration, so this
					// is not null here.
					EntityMetadataPersister entityMetadataPersister = persister.getClass().getAnnotation(EntityMetadataPersister.class);
					
					for (MetadataTransition transition : entityMetadataPersister.transitions())
					{
						unregisterTransition(transition);
					}
				});
			}
		}
	}

	/**
	 * Registers the forward path for impact analysis and the reversed path for lineage. This
	 * relies on path() producing the arrow syntax that reverseParseTransition accepts, otherwise
	 * it throws after the impact-analysis half is already registered.
	 */
	public void registerTailTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		registerTailImpactAnalysisTransition(transition, inclusion, labels);
		RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
		registerTailLineageTransition(reverseTransition, inclusion, labels);
	}

	public void registerHeadTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		registerHeadImpactAnalysisTransition(transition, inclusion, labels);
		RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
		registerHeadLineageTransition(reverseTransition, inclusion, labels);
	}

	/**
	 * Mirrors registerTailTransition, so a "both" transition is undone with the same forward and
	 * reversed split.
	 */
	public void unregisterTailTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		unregisterTailImpactAnalysisTransition(transition, inclusion, labels);
		RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
		unregisterTailLineageTransition(reverseTransition, inclusion, labels);
	}

	public void unregisterHeadTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		unregisterHeadImpactAnalysisTransition(transition, inclusion, labels);
		RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
		unregisterHeadLineageTransition(reverseTransition, inclusion, labels);
	}

	public void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.registerTailImpactAnalysisTransition(transition, inclusion, labels);
	}

	public void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.registerHeadImpactAnalysisTransition(transition, inclusion, labels);
	}

	public void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.unregisterTailImpactAnalysisTransition(transition, inclusion, labels);
	}

	public void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.unregisterHeadImpactAnalysisTransition(transition, inclusion, labels);
	}

	public void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.registerTailLineageTransition(transition, inclusion, labels);
	}

	public void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.registerHeadLineageTransition(transition, inclusion, labels);
	}

	public void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.unregisterTailLineageTransition(transition, inclusion, labels);
	}

	public void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels)
	{
		metadataGraphProvider.unregisterHeadLineageTransition(transition, inclusion, labels);
	}

	/**
	 * Parses once, then dispatches on type and position. "Both" goes through the paired methods
	 * above, which add the reversed lineage path, while the single-purpose types register only the
	 * parsed path. An unknown type or position throws after parsing.
	 */
	private void registerTransition(MetadataTransition transition)
	{
		RelationshipTransition relationshipTransition = parseTransition(transition.transition());

		switch (transition.type())
		{
			case Both:
				switch (transition.position())
				{
					case Tail:
						registerTailTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						registerHeadTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			case ImpactAnalysis:
				switch (transition.position())
				{
					case Tail:
						registerTailImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						registerHeadImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			case Lineage:
				switch (transition.position())
				{
					case Tail:
						registerTailLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						registerHeadLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			default:
				throw new IllegalArgumentException("Invalid transition type: " + transition.type());
		}
	}

	/**
	 * Must route exactly as registerTransition does, so that each annotation entry undoes the same
	 * graph registrations it created.
	 */
	private void unregisterTransition(MetadataTransition transition)
	{
		RelationshipTransition relationshipTransition = parseTransition(transition.transition());

		switch (transition.type())
		{
			case Both:
				switch (transition.position())
				{
					case Tail:
						unregisterTailTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						unregisterHeadTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			case ImpactAnalysis:
				switch (transition.position())
				{
					case Tail:
						unregisterTailImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						unregisterHeadImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			case Lineage:
				switch (transition.position())
				{
					case Tail:
						unregisterTailLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					case Head:
						unregisterHeadLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
						break;
					default:
						throw new IllegalArgumentException("Invalid position type: " + transition.position());
				}
				break;
			
			default:
				throw new IllegalArgumentException("Invalid transition type: " + transition.type());
		}
	}

	/**
	 * Splitting on "-[" and "]-" alternates labels and relationship types. For example,
	 * "A-[R]->B<-[S]-C" splits into A, R, >B<, S, C, which builds A -R-> B and then B <-S- C.
	 */
	private RelationshipTransition parseTransition(String transition)
	{
		String[] parts = transition.split("-\\[|\\]-");

		// A valid path has an odd number of parts, at least three: one label, then a relationship
		// and a label per hop. An even count means a dangling relationship.
		if (parts.length < 3 || parts.length % 2 == 0)
		{
			throw new IllegalArgumentException(
					"Invalid transition. Must have at least one full relationship and follow this pattern: fromLabel-[relationshipType]->toLabel: " + transition);
		}

		String initialPart = strip(parts[0]);
		RelationshipTransition relationshipTransition = Transitions.label(initialPart);

		for (int i = 0; i < parts.length - 2; i += 2)
		{
			// The direction of each hop comes from the ">" left at the start of the following
			// label. Relationship types are passed unstripped.
			boolean outgoing = parts[i + 2].startsWith(">");

			if (outgoing)
			{
				relationshipTransition = relationshipTransition.outgoing(parts[i + 1]).label(strip(parts[i + 2]));
			}
			else
			{
				relationshipTransition = relationshipTransition.incoming(parts[i + 1]).label(strip(parts[i + 2]));
			}
		}

		return relationshipTransition;
	}

	/**
	 * Builds the same path walked from its last label back to the first, with each hop's direction
	 * flipped. "A-[R]->B<-[S]-C" starts at C, then takes outgoing S to B (because ">B<" ends with
	 * "<"), then incoming R from A.
	 */
	private RelationshipTransition reverseParseTransition(String transition)
	{
		String[] parts = transition.split("-\\[|\\]-");

		if (parts.length < 3 || parts.length % 2 == 0)
		{
			throw new IllegalArgumentException(
					"Invalid transition. Must have at least one full relationship and follow this pattern: fromLabel-[relationshipType]->toLabel: " + transition);
		}

		String initialPart = strip(parts[parts.length - 1]);
		RelationshipTransition relationshipTransition = Transitions.label(initialPart);

		// In this case, we're starting from i = parts.length - 1, and decrementing by 2 each iteration.
		for (int i = parts.length - 1; i >= 2; i -= 2)
		{
			// In the reversed walk the hop is read from the "<" left at the end of the preceding
			// label. An original incoming hop becomes outgoing.
			boolean incoming = parts[i - 2].endsWith("<");

			if (incoming)
			{
				relationshipTransition = relationshipTransition.outgoing(parts[i - 1]).label(strip(parts[i - 2]));
			}
			else
			{
				relationshipTransition = relationshipTransition.incoming(parts[i - 1]).label(strip(parts[i - 2]));
			}
		}

		return relationshipTransition;
	}

	/**
	 * Removes at most one leading ">" and one trailing "<" left by the split, so ">B<" becomes
	 * "B".
	 */
	private String strip(String value)
	{
		if (value.startsWith(">"))
			value = value.substring(1, value.length());
		if (value.endsWith("<"))
			value = value.substring(0, value.length() - 1);
		return value;
	}
}
