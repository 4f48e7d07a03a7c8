/*
 * Builds, once in a static initializer, a fixed tree rooted at an "Animals" node. Three Animal
 * groups each hold two Animal leaves, and a NoneAnimal group holds two NoneAnimal sub-categories.
 * Every Animals instance hands out the same shared root.
 */
package org.milalix.samples.baseApp.model.tree;

import java.util.ArrayList;
import java.util.Collection;

public class Animals {

  // There exists a tree of animal and not animal  
  	
  private static final Animal rootAnimal;
  static {
       rootAnimal = createAnimals();
  }      

  private static final Animal createAnimals() {
      
	  Animal root = new Animal("Animals");
	  
      root.setChilds(new ArrayList());
      
      // Animals
      
      Animal mammals = new Animal("mammals");
      root.getChilds().add(mammals);
      mammals.setChilds(new ArrayList());
      mammals.getChilds().add(new Animal("rabbit"));
      mammals.getChilds().add(new Animal("dog"));
      
      Animal reptiles = new Animal("reptiles");
      root.getChilds().add(reptiles);
      reptiles.setChilds(new ArrayList());
      reptiles.getChilds().add(new Animal("snake"));
      reptiles.getChilds().add(new Animal("krokodile"));
      
      Animal fishes = new Animal("fishes");
      root.getChilds().add(fishes);
      fishes.setChilds(new ArrayList());
      fishes.getChilds().add(new Animal("shark"));
      fishes.getChilds().add(new Animal("carp"));
      
     // Not animals
      NoneAnimal mystic = new NoneAnimal("mystic"); 
      // The NoneAnimal goes into the root's child list beside Animal nodes, so that list mixes
      // both types; NoneAnimal keeps its own children in subCategories rather than childs.
      root.getChilds().add(mystic);
      mystic.setSubCategories(new ArrayList());
      mystic.getSubCategories().add(new NoneAnimal("hydra")); 
      mystic.getSubCategories().add(new NoneAnimal("pegasus"));     
      
      
      return root;
  }
  public Animal getRootAnimal()
  {
	  return rootAnimal;
  }
  
  public Collection getAnimalFamilies()
  {
	  // Yields the root's child list: the four top-level groups mammals, reptiles, fishes and
	  // mystic.
	  return rootAnimal.getChilds();
  }
}
