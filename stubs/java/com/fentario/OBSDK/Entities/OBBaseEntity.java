/* Stand-in for the recommendations SDK's OBBaseEntity: the common type of what RecommendationsParser returns (a response or an error). */
package com.fentario.OBSDK.Entities;

public abstract class OBBaseEntity {
}
