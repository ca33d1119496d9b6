package com.calvatro.horse.model.crm;

import java.io.Serializable;

/**
 * Result row of the TaskMapper user-list queries; nothing calls those methods, so it has no fields yet.
 */
public class CrmAnalysisUser implements Serializable {
    private static final long serialVersionUID = 1L;
}
