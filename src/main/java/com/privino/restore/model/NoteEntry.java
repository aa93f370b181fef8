package com.privino.restore.model;

public class NoteEntry {
}
