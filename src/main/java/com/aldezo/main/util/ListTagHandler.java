/*
 * Renders HTML ul, ol and li tags as plain text for Html's tag handler hook. tagStack holds the
 * open list tags and listCounters holds one counter per open list, pushed and popped together.
 * Each opening li starts a new line indented by one tab for every level past the first, followed
 * by a bullet or the next number.
 */
package com.aldezo.main.util;

import android.text.Editable;
import android.text.Html;

import java.util.Vector;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
	private int orderedIndex=0;
	private Vector<String> tagStack = new Vector<String>();
	private Vector<Integer> listCounters = new Vector<Integer>();

	
	private void appendListPrefix(Editable output){
		if(tagStack.lastElement().equals("ul")) {
            if(output.length()!=0) output.append("\n");
            for(int i =1;i<listCounters.size();i++) output.append("\t");
            output.append("   • ");
        } else if(tagStack.lastElement().equals("ol")) {
        	// The innermost counter is read, increased and put back in place of the last element,
        	// so a list's second li writes "2. ".
        	orderedIndex = listCounters.lastElement();
        	orderedIndex +=1;
        	if(output.length()!=0) output.append("\n");
        	for(int i =1;i<listCounters.size();i++) output.append("\t");
            output.append(orderedIndex+". ");
            listCounters.removeElementAt(listCounters.size()-1);
        	listCounters.add(listCounters.size(), Integer.valueOf(orderedIndex));
        }
	}
	
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if(tag.equals("ul") || tag.equals("ol") ) {
			if(opening){
				tagStack.add(tagStack.size(), tag);
				listCounters.add(listCounters.size(), 0);
			}
			else {
				tagStack.removeElementAt(tagStack.size()-1);
				listCounters.removeElementAt(listCounters.size()-1);
			}
		} else
			if(tag.equals("li") && opening) appendListPrefix(output);

	}
 }
