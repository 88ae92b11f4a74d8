package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * Wraps a single DrarezaInfo under the field name entity. That field is null until set.
 */
public class DrarezaDto implements Serializable {
    
    private DrarezaInfo entity;

    public DrarezaInfo getEntity() {
        return entity;
    }

    public void setEntity(DrarezaInfo entity) {
        this.entity = entity;
    }

}
