package ru.ixravik.delta.foiv.common.profile;

import ru.ixravik.delta.foiv.common.profile.enums.NodeType;

@lombok.Getter
@lombok.Setter
public abstract class GroupBase {
	
	/**
	 * Final, so every subclass reports GROUP.
	 */
	final NodeType nodeType = NodeType.GROUP;
	String title = "Группа";	// название отображаемых в интерфейсе отображение параметров
	String tooltip = ""; 		// пояснение параметров, появляется при наведении курсора мыши на параметр
}
