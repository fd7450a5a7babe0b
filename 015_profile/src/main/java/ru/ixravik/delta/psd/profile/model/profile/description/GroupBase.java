package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Getter;
import lombok.Setter;

/**
 * Группа параметров плагина. Subclasses set their caption in title.
 */
@Getter
@Setter
public abstract class GroupBase {

    private NodeType nodeType = NodeType.GROUP;

    protected String title;
}
