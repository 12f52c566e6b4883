// Stand-in for the platform's metadata category: only entity metadata is read here.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
