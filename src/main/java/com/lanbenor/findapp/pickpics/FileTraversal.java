package com.lanbenor.findapp.pickpics;

import java.util.List;

/**
 * One picture folder: its name and the paths of the pictures in it.
 */
public class FileTraversal {
	public String filename;
	public List<String> filecontent;
}
