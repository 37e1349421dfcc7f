package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

/** Stand-in for the platform's EntityItem: an item of a form's entity metadata (entitymeta), an entity or a field. */
public class EntityItem<T> extends AbstractElement {
}
