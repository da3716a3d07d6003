// Stands in for the umojo ORM's factory: one shared EntityManager per application.
package com.umojo.orm;

import android.content.Context;

public class EntityManagerFactory {
    private static EntityManager entityManager;

    public static synchronized EntityManager getEntityManager(Context context) {
        Context app = context.getApplicationContext();
        if (entityManager == null || entityManager.context != app) {
            entityManager = new EntityManager(app);
        }
        return entityManager;
    }
}
